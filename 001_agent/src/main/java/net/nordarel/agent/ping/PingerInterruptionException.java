package net.nordarel.agent.ping;

/**
 * The ping process failed or was interrupted.
 */
public class PingerInterruptionException extends Exception {
    public PingerInterruptionException(String msg) {
        super(msg);
    }
}
