/*
 * Splits the device addresses into batches of at most fpingMaxTargets and runs one
 * FPingProcessController per batch. All batches share one cached thread pool and one Kafka
 * producer. reconfigure sets the command and batch size, and reset and addDevice fill the address
 * set. start builds and launches the batches for a cycle, await waits on them under one deadline,
 * and stop destroys their processes and drops them. start does nothing while the command is empty,
 * so monitor.fpingCommand must arrive through reconfigure first.
 */
package net.nordarel.agent.ping;

import com.typesafe.config.Config;

import java.util.Deque;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.nordarel.agent.common.Utils;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;

public class FPingMonitor {

    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    private final String areaName;
    private final String region;
    private final KafkaProducer<String, Object> responseKafkaProducer;
    /**
     * A sorted concurrent set: duplicate addresses collapse into one, and batches are filled in
     * sorted order.
     */
    private final Set<String> addresses = new ConcurrentSkipListSet<>();
    private final Deque<FPingProcessController> controllers = new ConcurrentLinkedDeque<>();
    private final ExecutorService executor;

    private String fpingCommand = "";
    private int fpingMaxTargets = 1;

    public FPingMonitor(String areaName,
                        String region,
                        KafkaProducer<String, Object> responseKafkaProducer) {
        this.areaName = areaName;
        this.region = region;
        this.responseKafkaProducer = responseKafkaProducer;
        this.executor = Executors.newCachedThreadPool();
    }

    public void reset(){
        addresses.clear();
    }

    public void addDevice(String address) {
        addresses.add(address);
    }

    public void start(int cycleNumber, long cycleTimeStamp) {
        if (fpingCommand.isEmpty()) {
            log.warn("fping command is empty, fping monitoring is disabled");
            return;
        }

        log.info(Utils.commonLog(cycleNumber, cycleTimeStamp, "PING",
                "starting fping:" + fpingCommand + "', fpingMaxTargets: " + fpingMaxTargets +
                        ", addresses: " + addresses.size()
        ));

        FPingProcessController controller = null;
        for(String addr: addresses) {
            // A new controller opens when the current one is full. With fpingMaxTargets 2 and five
            // addresses this gives batches of 2, 2 and 1. With 0 or less, every address gets its
            // own controller.
            if (controller == null || controller.numDevices() >= fpingMaxTargets) {
                controller = new FPingProcessController(areaName, region, responseKafkaProducer, executor);
                controller.setFpingCommand(fpingCommand);
                controllers.add(controller);
            }
            controller.addDevice(addr);
        }

        for(FPingProcessController fpingController: controllers){
            fpingController.start(cycleNumber, cycleTimeStamp);
        }
    }

    public void stop(int cycleNumber, long cycleTimeStamp) {
        long countAlive = running();
        log.info(Utils.commonLog(cycleNumber, cycleTimeStamp, "PING", "stopping fping monitors, still running: " + countAlive));
        for(FPingProcessController controller: controllers){
            controller.stop();
        }
        // After clearing, the next start builds fresh batches from the current address set.
        controllers.clear();
    }

    public long running(){
        return controllers.stream().filter(FPingProcessController::isAlive).count();
    }

    public void shutdown() {
        stop(0, 0);
        executor.shutdownNow();
    }

    public void await(long timeoutMs) {
        // All controllers share one deadline. With 5000 ms and a first controller that takes 3000
        // ms, the second is given about 2000 ms. A timeout of 0 or less returns before any wait,
        // unlike the controller's await, where 0 waits without limit.
        long endTime = System.currentTimeMillis() + timeoutMs;

        try {
            for (FPingProcessController controller : controllers) {
                long maxWaitTime = endTime - System.currentTimeMillis();
                if (maxWaitTime <= 0) {
                    return;
                }
                controller.await(maxWaitTime);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Absent keys leave the current values in place. New values only shape controllers built at a
     * later start.
     */
    public void reconfigure(Config config) {
        if (config.hasPath("monitor.fpingCommand")) {
            this.fpingCommand = config.getString("monitor.fpingCommand");
        }
        if (config.hasPath("monitor.fpingMaxTargets")) {
            this.fpingMaxTargets = config.getInt("monitor.fpingMaxTargets");
        }

    }
}
