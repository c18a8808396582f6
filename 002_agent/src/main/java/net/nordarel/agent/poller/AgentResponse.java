/*
 * Carries one message the agent sends back for a polling request: request and device identifiers,
 * cycle number and timestamp, a role marking its place in the cycle, and polled values keyed by
 * string. Instances come only from the static factories, which set the role, and the private
 * constructor stamps the agent name. makeRecord wraps the object itself as the value of a Kafka
 * ProducerRecord on the context's response topic, keyed by device id. clear resets the per-device
 * fields so one object can be refilled.
 */
package net.nordarel.agent.poller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import net.nordarel.agent.common.Utils;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.snmp4j.smi.Variable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentResponse implements Serializable {
	private static final long serialVersionUID = 42L;
	/**
	 * A key in values whose presence alone makes isRefreshRequested return true.
	 */
	static final String REFRESH_BULK_REQUEST = "refresh";

	public enum Role {
		SOC, EOC, SUMMARY, DATA, ALLDONE
	}

	private long requestId;
	private long requestUpdatedAt;
	private String agent;
	private int devId;
	private int cycleNumber;
	private long cycleTimestamp;
	private Role role = Role.DATA;
	/**
	 * The TreeMap keeps entries sorted by key, so toString lists them in key order. The map is
	 * final and handed out by getValues, so callers change it in place.
	 */
	private final Map<String, Variable> values = new TreeMap<>();

	static AgentResponse makeDeviceSummaryResponse() {
		AgentResponse resp = new AgentResponse();
		resp.role = Role.SUMMARY;
		return resp;
	}

	public static AgentResponse makeStartOfCycleResponse() {
		AgentResponse resp = new AgentResponse();
		resp.role = Role.SOC;
		return resp;
	}

	public static AgentResponse makeEndOfCycleResponse() {
		AgentResponse resp = new AgentResponse();
		resp.role = Role.EOC;
		return resp;
	}

	public static AgentResponse makeAllDoneResponse() {
		AgentResponse resp = new AgentResponse();
		resp.role = Role.ALLDONE;
		return resp;
	}

	public static AgentResponse makePollingDataResponse() {
		return new AgentResponse();
	}

	public boolean isRefreshRequested () {
		return values.containsKey(REFRESH_BULK_REQUEST);
	}

	public void put(String triplet, Variable value) {
		values.put(triplet, value);
	}

	private AgentResponse() {
		this.agent = Utils.getMyName();
	}

	/**
	 * The device id widened to long becomes the record key, so records for the same device share a
	 * key.
	 */
	private long makeKey () {
		return devId;
	}

	public ProducerRecord<Long, Serializable> makeRecord(PollingCycleContext context) {
		return new ProducerRecord<>(context.getResponseTopic(), makeKey(), this);
	}

	/**
	 * Targets an explicit partition but keeps the same device key.
	 */
	public ProducerRecord<Long, Serializable> makeRecord(PollingCycleContext context, int partition) {
		return new ProducerRecord<>(context.getResponseTopic(), partition, makeKey(), this);
	}

	/**
	 * Resets role to DATA but keeps requestId, requestUpdatedAt and agent, so a refilled object
	 * still belongs to the same request.
	 */
	public void clear() {
		devId = 0;
		cycleNumber = 0;
		cycleTimestamp = 0;
		role = Role.DATA;
		values.clear();
	}

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public long getRequestUpdatedAt() {
		return requestUpdatedAt;
	}

	public void setRequestUpdatedAt(long requestUpdatedAt) {
		this.requestUpdatedAt = requestUpdatedAt;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public int getDevId() {
		return devId;
	}

	public void setDevId(int devId) {
		this.devId = devId;
	}

	public int getCycleNumber() {
		return cycleNumber;
	}

	public void setCycleNumber(int cycleNumber) {
		this.cycleNumber = cycleNumber;
	}

	public long getCycleTimestamp() {
		return cycleTimestamp;
	}

	public void setCycleTimestamp(long cycleTimestamp) {
		this.cycleTimestamp = cycleTimestamp;
	}

	public Map<String, Variable> getValues() {
		return values;
	}

	public Role getRole() {
		return role;
	}

	@Override
	public String toString() {
		return "AgentResponse{" +
				"id=" + requestId +
				", cycleNumber=" + cycleNumber +
				", cycleTimestamp=" + cycleTimestamp +
				", devId=" + devId +
				", role=" + role +
				", values=" + values +
				'}';
	}

	/**
	 * Same as toString except values prints only its entry count, such as values=3.
	 */
	public String brief() {
		return "AgentResponse{" +
				"id=" + requestId +
				", cycleNumber=" + cycleNumber +
				", cycleTimestamp=" + cycleTimestamp +
				", devId=" + devId +
				", role=" + role +
				", values=" + values.size() +
				'}';
	}
}
