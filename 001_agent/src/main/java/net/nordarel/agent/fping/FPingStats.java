/*
 * Immutable fping result for one address: probes sent and received, loss percent and min/max/avg
 * round-trip times, with NaN times when nothing came back. toString prints fping's own summary
 * layout, putting avg before max.
 */
package net.nordarel.agent.fping;

public class FPingStats {
	public final String address;
	public final int xmt;
	public final int rcv;
	public final double loss;
	public final double minRtt;
	public final double maxRtt;
	public final double avgRtt;

	public FPingStats(String address, int xmt, int rcv, double loss, double minRtt, double maxRtt, double avgRtt) {
		this.address = address;
		this.xmt = xmt;
		this.rcv = rcv;
		this.loss = loss;
		this.minRtt = minRtt;
		this.maxRtt = maxRtt;
		this.avgRtt = avgRtt;
	}

	@Override
	public String toString() {
		return String.format("xmt/rcv/%%loss = %d/%d/%.1f%%, min/avg/max = %.2f/%.2f/%.2f",
				xmt, rcv, loss, minRtt, avgRtt, maxRtt);
	}
}
