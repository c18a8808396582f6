/*
 * Carries one device's poll result: its cycle number and timestamp, address, two flags, SNMP
 * timing and counters, and a map of SNMP4J values keyed by string. It is a plain mutable bean that
 * can be filled by Jackson from JSON or sent through Java serialization.
 */
package net.nordarel.agent.poller.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.smi.Variable;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AgentResponse implements Serializable {
	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 42;
	
	private int cycleNumber = 0;
	private long cycleTimestamp = 0;
	/**
	 * Starts as an empty string rather than null.
	 */
	private String address = "";
	private boolean deviceSummaryStats = false;
	private boolean endOfCycle = false;
	private double lastSnmpRttMs;
	private int responseCounter;
	private int numQueries;
	private long lastContactTimeMs;
	private int timeoutCounter;
	private long freeTimeMs;
	/**
	 * TreeMap sorts keys lexicographically, so "1.10" comes before "1.2".
	 */
	private Map<String, Variable> values = new TreeMap<String, Variable>();
	
	public int getCycleNumber() { return cycleNumber; }

	public void setCycleNumber(int cycleNumber) { this.cycleNumber = cycleNumber; }

	public long getCycleTimestamp() { return cycleTimestamp; }

	public void setCycleTimestamp(long cycleTimestamp) { this.cycleTimestamp = cycleTimestamp; }

	public String getAddress() { return address; }

	public void setAddress(String address) { this.address = address; }

	public boolean isDeviceSummaryStats() { return deviceSummaryStats; }

	public void setDeviceSummaryStats(boolean deviceSummaryStats) { this.deviceSummaryStats = deviceSummaryStats; }

	public boolean isEndOfCycle() { return endOfCycle; }

	public void setEndOfCycle(boolean endOfCycle) { this.endOfCycle = endOfCycle; }

	public double getLastSnmpRttMs() { return lastSnmpRttMs; }

	public void setLastSnmpRttMs(double lastSnmpRttMs) { this.lastSnmpRttMs = lastSnmpRttMs; }

	public int getResponseCounter() { return responseCounter; }

	public void setResponseCounter(int responseCounter) { this.responseCounter = responseCounter; }

	public int getNumQueries() { return numQueries; }

	public void setNumQueries(int numQueries) { this.numQueries = numQueries; }

	public long getLastContactTimeMs() { return lastContactTimeMs; }

	public void setLastContactTimeMs(long lastContactTimeMs) { this.lastContactTimeMs = lastContactTimeMs; }

	public int getTimeoutCounter() { return timeoutCounter; }

	public void setTimeoutCounter(int timeoutCounter) { this.timeoutCounter = timeoutCounter; }

	public long getFreeTimeMs() { return freeTimeMs; }

	public void setFreeTimeMs(long freeTimeMs) { this.freeTimeMs = freeTimeMs; }

	/**
	 * Returns the live map, so a caller's changes alter this response.
	 */
	public Map<String, Variable> getValues() { return values; }

	/**
	 * Stores the given reference without copying, so ordering then follows the caller's map type,
	 * and null is accepted.
	 */
	public void setValues(Map<String, Variable> values) { this.values = values; }
}
