/*
 * Runs one fping process per cycle for a fixed batch of addresses. It parses the summary output
 * into per-address FPingStats and sends one AgentResponse per address to Kafka. start resets the
 * stats and submits runFping to the shared executor. runFping launches the command, writes the
 * addresses to its stdin, hands stdout to readFpingOutput, then reports every entry in stats. stop
 * may destroy the process from another thread, so process and pid are only touched under lock. The
 * running flag, guarded by its own monitor, tells await when a run has finished reporting.
 */
package net.nordarel.agent.ping;

import com.google.common.base.Splitter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordarel.agent.Constants;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.poller.responses.AgentResponse;
import net.nordarel.agent.snmp.DoubleVariable;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;

class FPingProcessController {

    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    /**
     * Takes the raw fping output and process events, apart from the class logger.
     */
    private static final Logger fpingLog = Logger.getLogger("fping");

    /**
     * Summary line with replies. The groups are address, sent, received, loss percent, then min,
     * avg and max round-trip times.
     */
    private static final Pattern fpingNormalReport = Pattern.compile(
            "^(\\S+)\\s+:\\s+xmt/rcv/%loss\\s+=\\s+(\\d+)/(\\d+)/([0-9.]+)%, min/avg/max\\s+=\\s+([0-9.]+)/([0-9.]+)/([0-9.]+)");

    /**
     * Same start as the normal report but without times, so it also matches normal lines and must
     * be tried after fpingNormalReport.
     */
    private static final Pattern fpingReport100PercentLoss = Pattern.compile(
            "^(\\S+)\\s+:\\s+xmt/rcv/%loss\\s+=\\s+(\\d+)/(\\d+)/([0-9.]+)%");

    private static final Pattern fpingReportTime = Pattern.compile(
            "\\[\\d+:\\d+:\\d+\\]");

    /**
     * A variant that reports a return percentage in group 4 instead of loss.
     */
    private static final Pattern fpingReportWithPercentReturn = Pattern.compile(
            "^(\\S+)\\s+:\\s+xmt/rcv/%return\\s+=\\s+(\\d+)/(\\d+)/([0-9.]+)%, min/avg/max\\s+=\\s+([0-9.]+)/([0-9.]+)/([0-9.]+)");

    private static final Pattern fpingIcmpHostUnreach = Pattern.compile(
            "ICMP Host Unreachable from .* for ICMP Echo sent to (\\S+)");

    private final String areaName;
    private final String region;
    private final KafkaProducer<String, Object> responseKafkaProducer;

    private String fpingCommand = "";
    /**
     * Only used in log prefixes; 0 until the first process starts.
     */
    private int pid = 0;

    private final ExecutorService executor;
    /**
     * Keys are this controller's addresses and stay across runs; only the values are replaced at
     * each start.
     */
    private final Map<String, FPingStats> stats = new ConcurrentHashMap<>(300);

    private Process process = null;
    private final AtomicBoolean running = new AtomicBoolean(false);

    private int cycleNumber;
    private long cycleTimestamp;
    private final Object lock = new Object();

    FPingProcessController(String areaName,
                           String region,
                           KafkaProducer<String, Object> responseKafkaProducer,
                           ExecutorService executor) {
        this.areaName = areaName;
        this.region = region;
        this.responseKafkaProducer = responseKafkaProducer;
        this.executor = executor;
    }

    void start(int cycleNumber, long cycleTimestamp) {
        // Stopping first, and waiting until the previous run has reported, means one controller
        // never owns two processes and an old run neither reports under this cycle nor clears
        // running during it. The fping run itself happens on the shared executor, and its
        // exceptions are only logged.
        stop();
        try {
            await(0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        this.cycleNumber = cycleNumber;
        this.cycleTimestamp = cycleTimestamp;
        // An address that gets no summary line in this run is not reported with an earlier run's stats.
        stats.replaceAll((address, old) -> new FPingStats());
        fpingLog.info("starting fping monitors: " + "fpingCommand='" + fpingCommand + "' addresses=" + stats.keySet());
        // Set before the run is submitted, so an await right after start waits for it.
        running.set(true);
        executor.submit(() -> {
            try {
                runFping();
            } catch (Exception ex) {
                log.error("", ex);
                fpingLog.error("", ex);
            } finally {
                // The waiters in await are woken even when the run or a send failed.
                synchronized (running) {
                    running.set(false);
                    running.notifyAll();
                }
            }
        });
    }

    void stop() {
        synchronized (lock) {
            if (process != null && isAlive()) {
                fpingLog.info(prefix() + "Stopping fping process");
                process.destroy();
            }
            process = null;
        }
    }

    boolean isAlive() {
        synchronized (lock) {
            if (process == null) {
                return false;
            }
            try {
                // exitValue throws while the process still runs, so liveness is checked without
                // blocking.
                process.exitValue();
            } catch (IllegalThreadStateException e) {
                return true;
            }
        }
        return false;
    }

    private void runFping() throws IOException {

        // Splits on single spaces with no quoting, so an argument cannot hold a space and doubled
        // spaces give empty arguments.
        List<String> command = Splitter.on(" ").splitToList(fpingCommand);

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);

        int fpingPid;

        // The process is started and fed under lock, so stop never sees a half-set process.
        // Closing the writer also closes fping's stdin, which ends the address list.
        synchronized (lock) {
            this.process = pb.start();

            this.pid = (int) process.pid();

            // пишем список адресов в stdin
            OutputStream stdin = this.process.getOutputStream();
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stdin))) {
                for (String addr : stats.keySet()) {
                    writer.write(addr);
                    writer.newLine();
                }
                writer.newLine();
                writer.flush();
            }
            fpingPid = this.pid;
        }

        fpingLog.info("Process started: " + fpingPid);
        try {

            readFpingOutput();

            try {
                // Stays -1 when stop has already cleared process, so a requested stop logs no exit
                // warning.
                int exitValue = -1;
                synchronized (lock) {
                    if (process != null) {
                        exitValue = process.exitValue();
                    }
                }
                if (exitValue >= 0) {
                    fpingLog.warn("fping process terminated, exit=" + exitValue);
                }
            } catch (IllegalThreadStateException e) {
                fpingLog.warn("Reached EOF in fping output but fping process appears to still be running");
            }
        } catch (Exception e) {
            log.error("", e);
            fpingLog.error("", e);
        }

        // report results
        for (String address : stats.keySet()) {
            AgentResponse resp = new AgentResponse();
            resp.setCycleNumber(cycleNumber);
            resp.setCycleTimestamp(cycleTimestamp);
            resp.setAddress(address);
            FPingStats fpingStats = stats.get(address);
            resp.getValues().put(Constants.icmpAvgRttOid, new DoubleVariable(fpingStats.getAvgRtt()));
            resp.getValues().put(Constants.icmpMinRttOid, new DoubleVariable(fpingStats.getMinRtt()));
            resp.getValues().put(Constants.icmpMaxRttOid, new DoubleVariable(fpingStats.getMaxRtt()));
            resp.getValues().put(Constants.icmpLossOid, new DoubleVariable(fpingStats.getLoss()));
            String topic = Utils.topic(areaName,
                    "polling-response-{region}".replace("{region}", region));
            ProducerRecord<String, Object> record = new ProducerRecord<>(topic, address, resp);
            // KafkaProducer.send is asynchronous. A failed send is only logged in the callback,
            // and running is cleared once the sends are queued, not delivered.
            responseKafkaProducer.send(record, (metadata, exception) -> {
                if (exception != null) {
                    log.error("Producer error, topic=" + topic, exception);
                }
            });
        }
    }

    private void readFpingOutput() {
        Scanner scanner;
        synchronized (this.lock) {
            scanner = new Scanner(this.process.getInputStream());
        }
        try {
            // Each newline-ended line is one token. hasNext stops at EOF, which comes when fping
            // exits or is destroyed.
            scanner.useDelimiter("\\n");
            while (scanner.hasNext()) {
                String line = scanner.next();
                fpingLog.info(prefix() + line);

                try {
                    // 10.10.1.79 : xmt/rcv/%loss = 1/1/0%, min/avg/max = 0.38/0.38/0.38
                    Matcher matcher = fpingNormalReport.matcher(line);
                    if (matcher.find()) {
                        String address = getInetAddress(matcher);
                        int xmt = Integer.parseInt(matcher.group(2));
                        int rcv = Integer.parseInt(matcher.group(3));
                        double loss = Double.parseDouble(matcher.group(4));
                        double min = Double.parseDouble(matcher.group(5));
                        double avg = Double.parseDouble(matcher.group(6));
                        double max = Double.parseDouble(matcher.group(7));

                        FPingStats ss = getStatsForUpdate(address);
                        ss.set(xmt, rcv, loss, min, max, avg);
                        continue;
                    }

                    // 10.10.1.77 : xmt/rcv/%loss = 1/0/100%
                    matcher = fpingReport100PercentLoss.matcher(line);
                    if (matcher.find()) {
                        String address = getInetAddress(matcher);
                        int xmt = Integer.parseInt(matcher.group(2));
                        int rcv = Integer.parseInt(matcher.group(3));
                        double loss = Double.parseDouble(matcher.group(4));

                        FPingStats ss = getStatsForUpdate(address);
                        // NaN marks times fping could not measure because no reply came back.
                        ss.set(xmt, rcv, loss, Double.NaN, Double.NaN, Double.NaN);
                        continue;
                    }

                    // ICMP Host Unreachable from xxx for ICMP Echo sent to yyy
                    matcher = fpingIcmpHostUnreach.matcher(line);
                    if (matcher.find()) {
                        String address = getInetAddress(matcher);
                        FPingStats ss = getStatsForUpdate(address);
                        // Counts as one lost probe. A summary line for the same address read later
                        // overwrites it.
                        ss.set(1, 0, 100, Double.NaN, Double.NaN, Double.NaN);
                        continue;
                    }

                    matcher = fpingReportTime.matcher(line);
                    if (matcher.find()) {
                        // ignore such lines
                        continue;
                    }

                    matcher = fpingReportWithPercentReturn.matcher(line);
                    if (matcher.find()) {
                        String address = getInetAddress(matcher);
                        int xmt = Integer.parseInt(matcher.group(2));
                        int rcv = Integer.parseInt(matcher.group(3));
                        // The percentage in group 4 is not read, and loss is stored as 0.
                        double loss = 0;
                        double min = Double.parseDouble(matcher.group(5));
                        double avg = Double.parseDouble(matcher.group(6));
                        double max = Double.parseDouble(matcher.group(7));

                        FPingStats ss = getStatsForUpdate(address);
                        ss.set(xmt, rcv, loss, min, max, avg);
                        continue;
                    }

                    fpingLog.warn(prefix() + "Unknown output from fping: '" + line + "'");

                } catch (NumberFormatException ex) {
                    fpingLog.error(prefix() + "Can not parse fping output line '" + line + "': " + ex.toString());
                }
            }

        } finally {
            scanner.close();
        }
    }

    /**
     * Returns once running is false or timeoutMs has passed. A timeout of 0 waits without limit,
     * and a negative one returns at once.
     */
    public void await(long timeoutMs) throws InterruptedException {
        long endTime = System.currentTimeMillis() + timeoutMs;
        synchronized (running) {
            while (running.get()) {
                // The deadline is rechecked after each wake-up, since notifyAll or a spurious
                // wake-up can end wait early.
                long maxWaitTime = endTime - System.currentTimeMillis();
                if (timeoutMs != 0 && maxWaitTime <= 0) {
                    return;
                }
                running.wait(timeoutMs == 0 ? 0 : maxWaitTime);
            }
        }
    }

    private String getInetAddress(Matcher matcher) {
        return matcher.group(1);
    }

    private FPingStats getStatsForUpdate(String address) {
        // defend
        FPingStats ss = stats.get(address);
        // An address that fping names but was never added is inserted. It is then reported this
        // run and written to stdin on later runs.
        if (ss == null) {
            fpingLog.warn(prefix() + "fping output mentions unknown ip address '" + address);
            stats.put(address, new FPingStats());
            ss = stats.get(address);
        }
        return ss;
    }

    void setFpingCommand(String fpingCommand) {
        this.fpingCommand = fpingCommand;
    }

    void addDevice(String addr) {
        // Duplicates are ignored, so numDevices counts distinct addresses and batch sizes stay
        // exact.
        if(!stats.containsKey(addr)) {
            stats.put(addr, new FPingStats());
        }
    }

    int numDevices(){
        return stats.size();
    }

    private String prefix() {
        String s;
        synchronized (lock) {
            // pid is read under lock because runFping sets it on an executor thread.
            s = "fping(" + this.pid + "): ";
        }
        return s;
    }
}
