/*
 * Binds one device address to an SNMP target and runs queries against it through a shared query
 * manager. The constructor keeps an IP literal as it is, or resolves a host name to an IP. If
 * resolution fails, or the factory returns null, target stays null and polling counts as disabled.
 * submit hands a query off with the caller's listener and returns at once. execute blocks until
 * the listener delivers a map or a timeout expires, and returns an empty map on any failure.
 */
package net.nordarel.agent.snmp.collector;

import inet.ipaddr.IPAddressString;

import java.net.InetAddress;
import java.net.UnknownHostException;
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
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListenerFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class SnmpCollector {
    private static final Pattern snmpHostSpec = Pattern.compile("^([a-z]+):([^/]+)/([0-9]+)$");

    private final Logger log;

    private final SnmpQueryManager queryManager;

    @Nullable
    private String address = null;

    @Nullable
    private Target target = null;

    /**
     * Starts false and is changed only through the setter.
     */
    private boolean answersToSnmp;

    @NotNull
    private final PollingConfiguration pollingConfiguration;

    public SnmpCollector(
            SnmpQueryManager queryManager,
            @NotNull String address,
            @NotNull PollingConfiguration pc
    ) {
        this.log = LoggerFactory.getLogger(this.getClass().getName(), "snmp.log");

        this.queryManager = queryManager;
        this.answersToSnmp = false;
        this.pollingConfiguration = pc;

        IPAddressString ipAddressString = new IPAddressString(address);
        // A valid IP literal is used unchanged, with no name lookup.
        if (ipAddressString.isValid()) {
            this.address = address;
            this.target = SnmpTargetFactory.make(queryManager.getSnmp(), this.address, pollingConfiguration);
        }
        else {
            try {
                // The lookup may block the constructor on DNS, and only one resolved address is
                // used.
                InetAddress inetAddress = InetAddress.getByName(address);
                this.address = inetAddress.getHostAddress();
                this.target = SnmpTargetFactory.make(queryManager.getSnmp(), this.address, pollingConfiguration);
            }
            catch (UnknownHostException e) {
                // address and target both stay null, so later setters do nothing and execute logs
                // that polling is disabled.
                log.error(e);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    public SnmpQueryManager getQueryManager() {
        return queryManager;
    }

    @Nullable
    public Target getTarget() { return target; }

    @NotNull
    public PollingConfiguration getPollingConfiguration() { return pollingConfiguration; }

    public boolean isAnswersToSnmp() {
        return answersToSnmp;
    }

    public void setAnswersToSnmp(boolean answersToSnmp) {
        this.answersToSnmp = answersToSnmp;
    }

    /**
     * When there is no target this setter is silently ignored, and so is setRetries.
     */
    public void setTimeout(long timeout) {
        if (target != null) {
            target.setTimeout(timeout);
        }
    }

    public void setRetries(int retries) {
        if (target != null) {
            target.setRetries(retries);
        }
    }

    public void submit(Query q, SnmpResponseListener listener) {
        // Returns without waiting, and results reach only the supplied listener.
        queryManager.run(pollingConfiguration, target, q, listener);
    }

    private boolean isPollingEnabled() {
        return target != null && pollingConfiguration.isEnablePolling();
    }

    public Map<OID, Variable> execute(Query query) {
        if (!isPollingEnabled()) {
            log.error(Utils.logPrefix(address, "polling is disabled"));
            return Collections.emptyMap();
        }

        // target is non-null here because isPollingEnabled checked it. The fallbacks only guard
        // the expression.
        int retries = target != null ? target.getRetries() : 0;
        long timeout = target != null ? target.getTimeout() : 0;
        // The first try and each retry may each take the full timeout.
        long waitTimeMs = (retries + 1) * timeout;
        // A zero timeout or zero product falls back to one second, so the timeout future is never
        // immediate.
        if (waitTimeMs == 0) {
            waitTimeMs = 1_000;
        }

        log.info(Utils.logPrefix(address,"wait time=" + waitTimeMs + " ms"));

        // The interceptor completes this derived future directly. The inner CompletableFuture is
        // never completed, so the only other thing that can finish it is the timeout future.
        final CompletableFuture<Map<OID, Variable>> future = new CompletableFuture<Map<OID, Variable>>()
                .applyToEither(
                        CompletableFutureTimeout.timeoutAfter(waitTimeMs, TimeUnit.MILLISECONDS),
                        o -> o
                );

        SnmpResponseListener listener = SnmpResponseListenerFactory.make(pollingConfiguration, query);
        // Runs with the listener's result map. Whichever happens first, this call or the timeout,
        // decides the outcome, and later completions are ignored.
        listener.addInterceptor(oidVariableMap -> {
            log.info(Utils.logPrefix(address,"response received=" + oidVariableMap));
            future.complete(oidVariableMap);
            return null;
        });

        queryManager.run(pollingConfiguration, target, query, listener);

        try {
            // Twice the wait time is an outer guard in case the timeout future never fires. If
            // this guard expires, the empty catch below returns an empty map without logging.
            return future.get(2 * waitTimeMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // CompletableFuture.get unwraps a CompletionException, so a timeout from the
            // either-branch shows up here as the cause.
            if (cause instanceof TimeoutException) {
                log.error(Utils.logPrefix(address,cause.toString()));
            } else {
                log.error(Utils.logPrefix(address,""), e);
            }
        } catch (TimeoutException e) {

        } catch (Exception e) {
            log.error(Utils.logPrefix(address,""), e);
        }

        // Every failure path ends here, so callers cannot tell a failure from a response with no
        // variables.
        return Collections.emptyMap();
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
