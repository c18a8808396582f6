/*
 * Mutable holder for one address's fping result: probes sent and received, loss percent, and min,
 * max and average round-trip time. All fields start at 0. The controller fills them through the
 * six-argument set and passes NaN for times it could not measure.
 */
package net.nordarel.agent.ping;

public class FPingStats {
    private int xmt = 0;
    private int rcv = 0;
    private double loss = 0D;
    private double minRtt = 0D;
    private double maxRtt = 0D;
    private double avgRtt = 0D;

    public FPingStats() {
    }

    public FPingStats(int xmt, int rcv, double loss, double minRtt, double maxRtt, double avgRtt) {
        this.xmt = xmt;
        this.rcv = rcv;
        this.loss = loss;
        this.minRtt = minRtt;
        this.maxRtt = maxRtt;
        this.avgRtt = avgRtt;
    }

    public FPingStats(int xmt, int rcv, double loss) {
        this.xmt = xmt;
        this.rcv = rcv;
        this.loss = loss;
        this.minRtt = 0D;
        this.maxRtt = 0D;
        this.avgRtt = 0D;
    }

    /**
     * Parameter order is min, max, avg, while fping prints and toString formats min/avg/max.
     * Callers must pass the parsed avg and max swapped into place.
     */
    public void set(int xmt, int rcv, double loss, double minRtt, double maxRtt, double avgRtt) {
        this.xmt = xmt;
        this.rcv = rcv;
        this.loss = loss;
        this.minRtt = minRtt;
        this.maxRtt = maxRtt;
        this.avgRtt = avgRtt;
    }

    /**
     * Sets the times to 0 rather than NaN.
     */
    public void set(int xmt, int rcv, double loss) {
        this.xmt = xmt;
        this.rcv = rcv;
        this.loss = loss;
        this.minRtt = 0D;
        this.maxRtt = 0D;
        this.avgRtt = 0D;
    }

    public int getXmt() {
        return xmt;
    }

    public void setXmt(int xmt) {
        this.xmt = xmt;
    }

    public int getRcv() {
        return rcv;
    }

    public void setRcv(int rcv) {
        this.rcv = rcv;
    }

    public double getLoss() {
        return loss;
    }

    public void setLoss(double loss) {
        this.loss = loss;
    }

    public double getMinRtt() {
        return minRtt;
    }

    public void setMinRtt(double minRtt) {
        this.minRtt = minRtt;
    }

    public double getMaxRtt() {
        return maxRtt;
    }

    public void setMaxRtt(double maxRtt) {
        this.maxRtt = maxRtt;
    }

    public double getAvgRtt() {
        return avgRtt;
    }

    public void setAvgRtt(double avgRtt) {
        this.avgRtt = avgRtt;
    }

    @Override
    public String toString() {
        // Example: 3 sent, 2 received, loss 33.333 and min, avg, max of 1, 2, 3 format under a
        // decimal-point locale as xmt/rcv/%loss = 3/2/33.3%, min/avg/max = 1.00/2.00/3.00. NaN
        // times print as NaN.
        return String.format("xmt/rcv/%%loss = %d/%d/%.1f%%, " +
                        "min/avg/max = %.2f/%.2f/%.2f",
                xmt, rcv, loss, minRtt, avgRtt, maxRtt);
    }
}
