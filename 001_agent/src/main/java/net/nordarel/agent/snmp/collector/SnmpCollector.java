/*
 * Runs SNMP queries against one device under one polling configuration. The constructor turns the
 * address into an IP literal, resolving host names if needed, and builds the snmp4j target through
 * SnmpTargetFactory. The target may be null when resolution or target creation fails. submit hands
 * a query to the query manager and returns without waiting. execute blocks until the listener
 * delivers a response or a wait derived from the target's retries and timeout runs out, and
 * returns an empty map on every failure.
 */
package net.nordarel.agent.snmp.collector;

import inet.ipaddr.IPAddressString;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import net.nordarel.agent.common.CompletableFutureTimeout;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;
import net.nordarel.proto.SNMP;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;

public class SnmpCollector {
    private final static Pattern       snmpHostSpec = Pattern.compile("^([a-z]+):([^/]+)/([0-9]+)$");
    private final Logger               log;
    private final SnmpQueryManager     queryManager;
    @Nullable
    private String                     address = null;
    @Nullable
    private Target                     target = null;
    private @NotNull
    final PollingConfiguration           pollingConfiguration;
    private int                        maxRepetitions = 0;

    /**
     * Valid IP literals are used as given, anything else goes through a DNS lookup. If the lookup
     * fails, address and target stay null and execute later refuses to poll.
     */
    public SnmpCollector(final SnmpQueryManager queryManager, final @NotNull String address, final @NotNull PollingConfiguration pc) {
        log = LoggerFactory.getLogger(this.getClass().getName(), "snmp.log");

        this.queryManager          = queryManager;
        this.pollingConfiguration  = pc;

        IPAddressString ipAddressString = new IPAddressString(address);
        if (ipAddressString.isValid()) {
            this.address = address;
            target = SnmpTargetFactory.make(queryManager.getSnmp(), this.address, pollingConfiguration);
        } else {
            try {
                InetAddress inetAddress = InetAddress.getByName(address);
                this.address = inetAddress.getHostAddress();
                target = SnmpTargetFactory.make(queryManager.getSnmp(), this.address, pollingConfiguration);
            } catch (UnknownHostException e) {
                log.error(e);
            }
        }
    }

    public SnmpQueryManager getQueryManager() {
        return queryManager;
    }

    @Nullable
    public Target getTarget() {
        return target;
    }

    @NotNull
    public PollingConfiguration getPollingConfiguration() {
        return pollingConfiguration;
    }

    /**
     * Both setters do nothing while the target is null, so a collector without a target keeps no
     * timeout or retry settings.
     */
    public void setTimeout(Duration timeout) {
        if (target == null) return;
        target.setTimeout(timeout.toMillis());
    }
    public void setRetries(int retries) {
        if (target == null) return;
        target.setRetries(retries);
    }

    /**
     * Asynchronous: results reach the listener only, and the current maxRepetitions is passed
     * through unchanged.
     */
    public void submit(SNMP.Query q, SnmpResponseListener listener) {
        queryManager.run(pollingConfiguration, target, q, maxRepetitions, listener);
    }

    private boolean isPollingEnabled() {
        return target != null && pollingConfiguration.isEnablePolling();
    }

    /**
     * Polls only if a target exists and the configuration enables polling; otherwise it logs and
     * returns an empty map at once.
     */
    public Map<OID, SNMP.Variable> execute(SNMP.Query query) {
        if (!isPollingEnabled()) {
            log.error(Utils.logPrefix(address, "polling is disabled: polling conf=" + pollingConfiguration.getName()));
            return Collections.emptyMap();
        }

        int  retries  = target != null ? target.getRetries() : 0;
        long timeout  = target != null ? target.getTimeout() : 0;
        // snmp4j waits one timeout for the first attempt and one for each retry
        long waitTimeMs = (retries + 1) * timeout;
        if (waitTimeMs == 0)
            waitTimeMs = 1000;

        log.info(Utils.logPrefix(address, "wait time=" + waitTimeMs + " ms"));

        // The dependent future from applyToEither is the one completed, either by the listener's
        // interceptor with the response or by the timeout future if that comes first.
        final CompletableFuture<Map<OID, SNMP.Variable>> future = new CompletableFuture<Map<OID, SNMP.Variable>>()
                .applyToEither(CompletableFutureTimeout.timeoutAfter(waitTimeMs, TimeUnit.MILLISECONDS), o -> o);
        final SnmpResponseListener listener = SnmpResponseListener.factory(query).apply(pollingConfiguration);

        // The interceptor completes the future with whatever map the listener delivers.
        listener.addInterceptor(oidVariableMap -> {
            log.info(Utils.logPrefix(address, "response received=" + oidVariableMap));
            future.complete(oidVariableMap);
        });

        queryManager.run(pollingConfiguration, target, query, maxRepetitions, listener);

        try {
            // The get uses twice the wait as a backstop in case neither completion happens; that
            // case is caught silently below.
            return future.get(waitTimeMs * 2, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers higher up can still see it; the method then
            // falls through to the empty map.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof TimeoutException) {
                log.error(Utils.logPrefix(address, cause.toString()));
            } else {
                log.error(Utils.logPrefix(address, ""), e);
            }
        } catch (TimeoutException ignore) {
            // do nothing
        } catch (Exception e) {
            log.error(Utils.logPrefix(address, ""), e);
        }

        return Collections.emptyMap();
    }

    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    @Override
    public String toString() {
        return "SnmpCollector{" +
                "address=" + address +
                ", " + pollingConfiguration +
                ", " + target +
                '}';
    }
}
