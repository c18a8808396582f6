/*
 * Immutable serializable value that pairs a cycle counter with a timestamp, both set once in the
 * constructor and read through getters.
 */
package net.nordarel.agent.heartbeat;

import java.io.Serializable;

public class HeartBeat implements Serializable {

    /**
     * A fixed serialVersionUID stops deserialization from failing on a recomputed default id after
     * compatible changes to the class.
     */
    private static final long serialVersionUID = 42L;


    private final int cycleNumber;
    private final long cycleTimeStamp;

    public HeartBeat(int cycleNumber, long cycleTimeStamp) {
        this.cycleNumber = cycleNumber;
        this.cycleTimeStamp = cycleTimeStamp;
    }

    public int getCycleNumber() {
        return cycleNumber;
    }

    public long getCycleTimeStamp() {
        return cycleTimeStamp;
    }

    @Override
    public String toString() {
        return "HeartBeat{" +
                "cycleNumber=" + cycleNumber +
                ", cycleTimeStamp=" + cycleTimeStamp +
                '}';
    }
}
