package net.nordarel.agent.polling_config;

/**
 * No usable polling configuration.
 */
public class PollingConfigError extends Exception {
    public PollingConfigError(String msg) {
        super(msg);
    }
}
