/*
 * Batches ICMP ping requests and runs one fping process per batch, completing each caller's future
 * with the statistics returned for its address. Callers go through ping, which hands the address
 * to the inherited map. The base class later groups queued jobs and calls mapBatch. Each address
 * has a list of futures that is used up in order as results arrive, and any future still open
 * after the run has finished is failed.
 */
package net.nordarel.agent.poller;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.typesafe.config.Config;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.nordarel.agent.fping.FPingRunner;
import net.nordarel.agent.fping.FPingStats;

/**
 * ICMP poller that collects ping requests into batches and runs a single `fping` process per batch,
 * completing each request's future with the statistics returned for its address.
 */
public class MultiHostFpingMonitor
    extends BatchAsynchronousMapper<String, FPingStats>
    implements IcmpPoller
{
    /**
     * Default fping arguments. monitor.fpingArgs replaces them when it is configured, and
     * setFpingArgs replaces them at any time. Because mapBatch reads the field when it builds a
     * runner, a change applies only to batches started after it.
     */
    private String fpingArgs = "-q -c10 -r0 -p 500";
    private final String fpingPath;
    private final boolean isEmulator;

    public MultiHostFpingMonitor(Config config, boolean isEmulator) {
        super(config.getDuration("monitor.fpingMaxDelay"), config.getInt("monitor.fpingMaxTargets"));
        this.fpingPath = config.getString("monitor.fpingPath");
        this.isEmulator = isEmulator;
        if (config.hasPath("monitor.fpingArgs"))
            this.fpingArgs = config.getString("monitor.fpingArgs");
    }

    @Override
    protected void mapBatch(Collection<BatchAsynchronousMapper.Job<String, FPingStats>> batch) {
        // A list multimap keeps duplicates: two jobs for one address become one list of two
        // futures, and each stats record returned for that address completes the first future
        // still in the list. entries() repeats the address once per job, so a duplicate also
        // appears more than once on the fping command line.
        ListMultimap<String, CompletableFuture<FPingStats>> jobMap = LinkedListMultimap.create();
        batch.forEach(b -> jobMap.put(b.key, b.future));
        FPingRunner fpingRunner = new FPingRunner(
            jobMap.entries().stream().map(Map.Entry::getKey).collect(Collectors.joining(" ")),
            fpingPath, fpingArgs, isEmulator);
        fpingRunner.pings()
            .thenAccept(s -> s.forEach(ps -> jobMap.get(ps.address).remove(0).complete(ps)))
            .whenComplete((v, ex) -> jobMap.entries().stream()
                .filter(e -> !e.getValue().isDone())
                .forEach(e -> e.getValue().completeExceptionally(
                    new IllegalStateException("no ping stats were returned by MultiHostFPingMonitor for " + e.getKey(), ex))));
    }//mapBatch()

    @Override
    public CompletableFuture<FPingStats> ping(String address) {
        return map(address);
    }

    @Override
    public void setFpingArgs(String fpingArgs) {
        this.fpingArgs = fpingArgs;
    }//setFpingArgs()
}
