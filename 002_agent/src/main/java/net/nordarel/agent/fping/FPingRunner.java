/*
 * Runs the fping program against one address for a polling cycle, parses its report lines into
 * per-address statistics, and sends the average, minimum and maximum round-trip times and the loss
 * to Kafka as one polling-data response. Callers register each address with addDevice before
 * execute, since output lines for unregistered addresses are ignored. In emulator mode no process
 * is started, and Gaussian-jittered values are sent instead.
 */
package net.nordarel.agent.fping;

import java.io.Serializable;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordarel.agent.common.Constants;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycleContext;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.agent.process_runner.ExternalProcessRunner;
import net.nordarel.agent.snmp.DoubleVariable;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class spawns and manages the "fping" child process running the actual monitoring work.
 */
public class FPingRunner extends ExternalProcessRunner {
    // <host>        : xmt/rcv/%loss = 3/3/0%, min/avg/max = 4.38/5.02/6.01
    private final static Pattern fpingNormalReport = Pattern.compile("^(\\S+)\\s+:\\s+xmt/rcv/%loss\\s+=\\s+(\\d+)/(\\d+)/([0-9.]+)%, min/avg/max\\s+=\\s+([0-9.]+)/([0-9.]+)/([0-9.]+)");

    // <host>        : xmt/rcv/%loss = 3/0/100% - fping does not print min/avg/max if host is unreachable
    private final static Pattern fpingReport100PercentLoss = Pattern.compile("^(\\S+)\\s+:\\s+xmt/rcv/%loss\\s+=\\s+(\\d+)/(\\d+)/([0-9.]+)%");

    // periodic report timestamp line, e.g. [10:15:30]
    private final static Pattern fpingReportTime = Pattern.compile("\\[\\d+:\\d+:\\d+\\]");

    // <host> : xmt/rcv/%return = 11/9/81%, min/avg/max = 1.11/5.35/17.4
    private final static Pattern fpingReportWithPercentReturn = Pattern.compile("^(\\S+)\\s+:\\s+xmt/rcv/%return\\s+=\\s+(\\d+)/(\\d+)/([0-9.]+)%, min/avg/max\\s+=\\s+([0-9.]+)/([0-9.]+)/([0-9.]+)");

    // <host> : ICMP Host Unreachable from <router> for ICMP Echo sent to <host>
    private final static Pattern fpingIcmpHostUnreach = Pattern.compile("ICMP Host Unreachable from .* for ICMP Echo sent to (\\S+)");

    private final Logger log;
    /**
     * Writes the command line and every raw output line to fping.log, apart from the general log
     * above.
     */
    private final Logger fpingLog;

    /**
     * These identifiers are copied into every AgentResponse built by execute.
     */
    private final int           devId;
    private final String        address;
    private final PollingCycleContext context;
    private final ReqBlock request;
    private final long           requestId;
    private final long           requestUpdatedAt;
    private final KafkaProducer<Long, Serializable> responseKafkaProducer;
    /**
     * Keyed by the host string exactly as fping prints it, which must equal the string given to
     * addDevice. Entries are created only by addDevice and then updated in place by the parser.
     */
    private final Map<String,FPingStats> stats = new ConcurrentHashMap<>(300); 

    /**
     * Seeded once from the clock at construction and used only for emulated values.
     */
    private final Random rnd;

    FPingRunner(int devId, String address,
                String fpingPath, String fpingArgsStr,
                PollingCycleContext context,
                ReqBlock request,
                long requestId, long requestUpdatedAt,
                KafkaProducer<Long,Serializable> responseKafkaProducer) {
        super(fpingPath, fpingArgsStr);

        this.log = LoggerFactory.getLogger(this.getClass().getName());
        this.fpingLog = LoggerFactory.getLogger(this.getClass().getName() + "-fping", "fping.log");

        this.devId = devId;
        this.address = address;
        this.context = context;
        this.request = request;
        this.requestId = requestId;
        this.requestUpdatedAt = requestUpdatedAt;
        this.responseKafkaProducer = responseKafkaProducer;
        this.rnd = new Random(System.currentTimeMillis());
    }

    
    @Override
    @NotNull
    protected String buildCommandLine() {
        // An address starting with a dash would be read by fping as an option, and whitespace
        // would split it into several arguments, so both are rejected before the command is built.
        if (address.startsWith("-") || address.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("Invalid fping target address: '" + address + "'");
        }
        String cmdStr = cmdPath + " " + cmdArgsStr + " " + address;
        // remove double spaces
        cmdStr = cmdStr.trim();
        while (cmdStr.contains("  ")) {
            cmdStr = cmdStr.replace("  ", " ");
        }
        this.fpingLog.info(Utils.commonLog(context, "FPING", prefix() + ": " + cmdStr));
        return cmdStr;
    }

    @Override
    protected void readAndParseOutput() {
        // Reads the child's standard output until it ends. Every line is kept in cmdOutput and
        // logged before it is parsed.
        Scanner scanner = new Scanner(process.getInputStream());
        try {
            // Lines are split on newline only, so a trailing carriage return stays part of the
            // line.
            scanner.useDelimiter("\\n");
            while (scanner.hasNext()) {
                String line = scanner.next();
                cmdOutput.add(line);

                this.fpingLog.info(prefix() + line);

                // Patterns are tried in order and the first match wins. The normal report must be
                // tried before the 100%-loss pattern, because that pattern also matches the start
                // of every normal report line.
                try {
                    Matcher matcher = fpingNormalReport.matcher(line);
                    if (matcher.find()) {
                        String address = matcher.group(1);
                        FPingStats ss = stats.get(address);
                        if (ss != null) {
                            int xmt = Integer.parseInt(matcher.group(2));
                            int rcv = Integer.parseInt(matcher.group(3));
                            double loss = Double.parseDouble(matcher.group(4));
                            double min = Double.parseDouble(matcher.group(5));
                            double avg = Double.parseDouble(matcher.group(6));
                            double max = Double.parseDouble(matcher.group(7));
                            // FPingStats.set takes max before avg, so group 7 (max) is passed
                            // before group 6 (avg), unlike fping's min/avg/max order.
                            ss.set(xmt, rcv, loss, min, max, avg);
                        }
                        continue;
                    }

                    matcher = fpingReport100PercentLoss.matcher(line);
                    if (matcher.find()) {
                        String address = matcher.group(1);
                        FPingStats ss = stats.get(address);
                        if (ss != null) {
                            int xmt = Integer.parseInt(matcher.group(2));
                            int rcv = Integer.parseInt(matcher.group(3));
                            double loss = Double.parseDouble(matcher.group(4));
                            // With no replies fping prints no times, so the round-trip values
                            // become NaN.
                            ss.set(xmt, rcv, loss, Double.NaN, Double.NaN, Double.NaN);
                        }
                        continue;
                    }

                    matcher = fpingIcmpHostUnreach.matcher(line);
                    if (matcher.find()) {
                        String address = matcher.group(1);
                        FPingStats ss = stats.get(address);
                        if (ss != null) {
                            // An unreachable message is recorded as one probe sent, none received
                            // and 100% loss.
                            ss.set(1, 0, 100, Double.NaN, Double.NaN, Double.NaN);
                        }
                        continue;
                    }

                    // Timestamp lines between periodic reports carry no statistics and are
                    // skipped.
                    matcher = fpingReportTime.matcher(line);
                    if (matcher.find()) {
                        continue;
                    }

                    matcher = fpingReportWithPercentReturn.matcher(line);
                    if (matcher.find()) {
                        String address = matcher.group(1);
                        FPingStats ss = stats.get(address);
                        if (ss != null) {
                            int xmt = Integer.parseInt(matcher.group(2));
                            int rcv = Integer.parseInt(matcher.group(3));
                            // This format reports a return percentage rather than loss, and loss
                            // is stored as 0 whatever that percentage is; for example, 11/9/81%
                            // stores loss 0.
                            double loss = 0;
                            double min = Double.parseDouble(matcher.group(5));
                            double avg = Double.parseDouble(matcher.group(6));
                            double max = Double.parseDouble(matcher.group(7));
                            ss.set(xmt, rcv, loss, min, max, avg);
                        }
                        continue;
                    }

                    // Any unmatched line is logged as a warning and otherwise ignored.
                    this.fpingLog.warn(Utils.commonLog(context, "FPING", prefix() + " Unknown output from fping: '" + line + "'"));
                } catch (NumberFormatException ex) {
                    this.fpingLog.info(Utils.commonLog(context, "FPING", "Can not parse fping output line '" + line + "': " + ex));
                }
            }
        } finally {
            scanner.close();
        }
    }


    @Override
    protected void addDevice(String addr) {
        super.addDevice(addr);
        // An existing entry is kept, so adding the same address twice does not reset its stats.
        if (!stats.containsKey(addr)) {
            stats.put(addr, new FPingStats());
        }
    }


    
    @Override
    protected String prefix() {
        return "fping(" + pid + "): ";
    }

    /**
     * Matches the four values that runFping and emulate put into the response.
     */
    public int getNumVars() {
        return 4;
    }

    /**
     * Runs the child process and returns its exit code.
     * @return exit code
     */
    @Override
    public int execute() {
        // Any exception is logged and turned into a return of -1, and the response-message counter
        // is then not incremented.
        try {
            AgentResponse resp = AgentResponse.makePollingDataResponse();
            resp.setRequestId(requestId);
            resp.setRequestUpdatedAt(requestUpdatedAt);
            resp.setCycleNumber(context.getCycleNumber());
            resp.setCycleTimestamp(context.getCycleTimestamp());
            resp.setDevId(devId);

            // The response header is filled before branching, so both paths send the same
            // identifiers.
            if (Utils.isEmulator()) {
                emulate(resp);
            } else {
                runFping(resp);
            }

            context.incrResponseMessagesSent();
        } catch (Exception e) {
            log.error("", e);
            return -1;
        }
        // exitCode is inherited; in emulator mode no process runs in this method.
        return exitCode;
    }


    private void runFping(AgentResponse resp) {
        // The inherited processing runs first, because the stats are read only after it returns.
        super.execute();
        FPingStats fpingStats = stats.get(address);
        // A missing entry means addDevice was never called for this address. The response is still
        // sent, but without values.
        if (fpingStats != null) {
            Map<String, String> handles = request.getHandles();
            // Each value is stored under the handle the request maps to its ICMP OID. NaN times
            // from an all-loss report are sent as they are.
            resp.put(handles.get(Constants.icmpAvgRttOid), new DoubleVariable(fpingStats.getAvgRtt()));
            resp.put(handles.get(Constants.icmpMinRttOid), new DoubleVariable(fpingStats.getMinRtt()));
            resp.put(handles.get(Constants.icmpMaxRttOid), new DoubleVariable(fpingStats.getMaxRtt()));
            resp.put(handles.get(Constants.icmpLossOid), new DoubleVariable(fpingStats.getLoss()));
        } else {
            fpingLog.error("Could not start fping - is package installed?");
        }

        if (Utils.getDebugLevel() > 0) {
            log.info("  " + address + " " + resp.brief());
        }

        // The send is asynchronous; KafkaProducerFactory.onCompletion receives its outcome.
        responseKafkaProducer.send(resp.makeRecord(context), KafkaProducerFactory::onCompletion);
    }

    private void emulate(AgentResponse resp) {
        Map<String, String> handles = request.getHandles();
        // These use the same distributions as FPingEmulator: average about 10, minimum about 8 and
        // maximum about 12, each with standard deviation 0.5, and zero loss.
        resp.put(handles.get(Constants.icmpAvgRttOid), new DoubleVariable(10 + rnd.nextGaussian() / 2));
        resp.put(handles.get(Constants.icmpMinRttOid), new DoubleVariable( 8 + rnd.nextGaussian() / 2));
        resp.put(handles.get(Constants.icmpMaxRttOid), new DoubleVariable(12 + rnd.nextGaussian() / 2));
        resp.put(handles.get(Constants.icmpLossOid), new DoubleVariable(0.0));

        responseKafkaProducer.send(resp.makeRecord(context), KafkaProducerFactory::onCompletion);
    }
}
