/*
 * Fixed SNMP/ICMP polling settings and the Kafka Streams state directory. They include the OID
 * branch under which ICMP round-trip and loss figures are reported. Name suffixes give the units:
 * the timeout is in milliseconds and the spread in seconds.
 */
package net.nordarel.agent;

public class Constants {

    /*
    SNMP/ICMP constants
     */

    public static final String nordaRelInternalMonitoringOids = "1.3.6.1.4.1.44213.1";
    public static final String happyDeviceMonitoringOids = nordaRelInternalMonitoringOids + ".1";
    /**
     * The ICMP OIDs are built by appending to the branch above; for example, average RTT becomes
     * 1.3.6.1.4.1.44213.1.1.4.
     */
    public static final String icmpAvgRttOid = happyDeviceMonitoringOids + ".4";
    public static final String icmpLossOid = happyDeviceMonitoringOids + ".5";
    public static final String icmpMinRttOid = happyDeviceMonitoringOids + ".7";
    public static final String icmpMaxRttOid = happyDeviceMonitoringOids + ".8";

    public static final int snmpTimeoutMSec = 3000;
    public static final int snmpRetries = 3;
    public static final int snmpQueryMaxOids = 8;
    public static final int snmpQueryMaxPDUPayloadSize = 480;
    public static final int snmpPollingSpreadOutTimeSec = 50;

    public static final int defaultSnmpVersion = 2;

    public static final String KafkaStreamsDir = "data/kafka/streams";
}
