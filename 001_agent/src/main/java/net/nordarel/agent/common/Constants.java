/*
 * Holds shared constants: the name of the agent identity file, a tree of SNMP OIDs built by
 * appending suffixes, Kafka SSL and streams paths relative to the working directory, SNMP polling
 * defaults and a state store name.
 */
package net.nordarel.agent.common;

public class Constants {
    public static final String serverIdentifierFileName = ".client.id";

    public static final String nordaRelInternalMonitoringOids = "1.3.6.1.4.1.44213.1";
    /**
     * Each OID is its parent plus a suffix, so icmpOids is "1.3.6.1.4.1.44213.1.1.5" and
     * icmpAvgRttOid is "1.3.6.1.4.1.44213.1.1.5.1".
     */
    private static final String happyDeviceMonitoringOids = nordaRelInternalMonitoringOids + ".1";
    public static final String icmpOids = happyDeviceMonitoringOids + ".5";
    public static final String icmpAvgRttOid = icmpOids + ".1";
    public static final String icmpMinRttOid = icmpOids + ".2";
    public static final String icmpMaxRttOid = icmpOids + ".3";
    public static final String icmpLossOid = icmpOids + ".4";

    public static final String KafkaSSLDir = "data/kafka/ssl";
    /**
     * Resolves to "data/kafka/ssl/client.keystore.p12"; the truststore beside it is
     * "data/kafka/ssl/client.truststore.jks".
     */
    public static final String KafkaKeystore = KafkaSSLDir + "/client.keystore.p12";
    public static final String KafkaTruststore = KafkaSSLDir + "/client.truststore.jks";
    public static final String KafkaStorePassword = "KAFKA_STORE_PASSWORD_PLACEHOLDER";

    public static final int snmpTimeoutMSec = 3000;
    public static final int snmpRetries = 3;
    public static final int snmpQueryMaxOids = 8;
    public static final int snmpQueryMaxPDUPayloadSize = 480;
    public static final int snmpPollingSpreadOutTimeSec = 50;
    public static final int defaultSnmpVersion = 2;

    public static final String KafkaStreamsDir = "data/kafka/streams";
    public static final String BULK_REQUEST_TABLE_STORE = "bulk-request-table-store";
}
