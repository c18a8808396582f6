/*
 * Names Kafka topics and command strings used by the agent. The "{region}" placeholder is filled
 * in by callers; TopicListener, for example, replaces it with its region.
 */
package net.nordarel.agent.kafka;

public class AgentTopics {
	// Topic that agents listen to have their requests parsed and executed
	public static final String topicAgent = "agent.{region}";

	/**
	 * Unlike the agent topics, these two names carry no region placeholder.
	 */
	public static final String topicCommandResponses = "command-responses";

	public static final String topicAgentResponse = "agent-response.{region}";

	public static final String topicNsgStatus = "nsg-status";

	/**
	 * Command names, plain string identifiers.
	 */
	public static final String DISCOVER_SNMP_ACCESS = "discover-snmp-access";
	public static final String FPING = "fping";
	public static final String PING = "ping";
	public static final String TRACEROUTE = "traceroute";
	public static final String FIND_AGENT = "find_agent";
	public static final String SNMP_GET = "snmpget";
	public static final String SNMP_WALK = "snmpwalk";
	public static final String RESTART = "restart";
	public static final String TAIL = "tail";
}
