/*
 * Static helpers shared across the agent. They copy config subtrees into Properties, read run
 * settings from JVM system properties, build topic names and log lines, treat SNMP results that
 * carry no value as null, and turn Serializable objects into optionally gzip-compressed bytes and
 * back. The deserializer first tries to gunzip, then falls back to the raw bytes when the input
 * lacks a gzip header. So either output of serializeObjectAsBytes can be read back.
 */
package net.nordarel.agent.common;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import javax.annotation.Nullable;

import net.nordarel.agent.poller.PollingCycle;
import net.nordarel.agent.response_generator.SequentialResponseGenerator;
import net.nordarel.proto.SNMP;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class Utils {

    /**
     * Element 0 of the stack is the static initializer running in this class, so the logger is
     * named after Utils.
     */
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    /**
     * Copies each leaf under parentPath into prop, keyed by its path relative to that subtree. For
     * example, parentPath "kafka" with kafka.acks = "all" sets acks=all. A missing parentPath
     * leaves prop unchanged.
     */
    public static void setProperties(Properties prop, Config config, String parentPath) {

        if (config.hasPath(parentPath)) {
            Config kafkaConf = config.getConfig(parentPath);
            for (Map.Entry<String, ConfigValue> ent : kafkaConf.entrySet()) {
                String path = ent.getKey();

                setProperty(prop, path, kafkaConf, path);
            }
        }
    }

    private static void setProperty(Properties properties, String propName, Config config, String path) {

        // getString requires a value that converts to a string; a list or object value makes it
        // throw.
        properties.setProperty(propName, config.getString(path));
    }

    @NotNull
    public static String getMyRegion() {
        // Falls back to "world" when the REGION system property is unset.
        String region = System.getProperty("REGION");
        if (region != null) {
            return region;
        }
        return "world";
    }

    /**
     * Every "{region}" in topic is replaced. For example, areaName "poll", topic "{region}.out"
     * and region "eu" give "nsg.poll.eu.out".
     */
    public static String topic(String areaName, String topic, String region) {
        String prefix = "nsg." + areaName;
        return prefix + "." + topic.replace("{region}", region);
    }

    public static String topic(String areaName, String topic) {
        return topic(areaName, topic, getMyRegion());
    }

    /** The agent's name; Agent sets the NAME property at start. */
    public static String getMyName() {
        return System.getProperty("NAME");
    }

    /** The address of this host, as the server sees the agent. */
    public static String getHostAddress() {
        try {
            // If the local host name cannot be resolved, the loopback address is returned instead.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /** Emulator mode: polls compute emulated values instead of querying devices. */
    public static boolean isEmulator() {
        // True only when the property is "true" in any letter case; unset gives false.
        return Boolean.parseBoolean(System.getProperty("emulator"));
    }

    /** Mock mode: every emulated value is SNMP Null. */
    public static boolean isMock() {
        return Boolean.parseBoolean(System.getProperty("mock"));
    }

    /** Logs at info and prints the message to stdout. */
    public static void dualMsg(Logger log, String msg) {
        log.info(msg);
        System.out.println(msg);
    }

    /** Logs at error and prints the message to stderr. */
    public static void dualLogErr(Logger log, String msg) {
        log.error(msg);
        System.err.println(msg);
    }

    public static void dualLogErr(Logger log, Throwable e) {
        log.error("", e);
        System.err.println(e);
    }

    public static int getDebugLevel() {
        // Unset gives 0; a value that isn't an integer throws NumberFormatException.
        String debugStr = System.getProperty("debug");
        if (debugStr == null) {
            return 0;
        }
        return Integer.parseInt(debugStr);
    }

    /**
     * The address is right-aligned in at least 20 characters; longer addresses are not cut.
     */
    private static final String LOG_FORMAT = "%20s | %s";

    public static String logPrefix(String address, String msg) {
        return String.format(LOG_FORMAT, address, msg);
    }

    public static String logPrefix(SequentialResponseGenerator poller, String msg) {
        return logPrefix(poller.getAddress(), msg);
    }

    public static String commonLog(int cycleNumber, long cycleTimeStamp, String message1, String message2) {
        // message1 is padded or truncated to exactly 11 characters. cycleTimeStamp is epoch
        // milliseconds, shown as HH:mm:ss in the JVM's default time zone.
        final String LOG_FORMAT = "%-11.11s (%s); cycle %d; %s";

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        return String.format(LOG_FORMAT,
                message1,
                dateFormat.format(cycleTimeStamp), cycleNumber,
                message2);
    }

    public static String commonLog(PollingCycle cycle, String message1, String message2) {
        return commonLog(cycle.getCycleNumber(), cycle.getCycleTimestamp(), message1, message2);
    }

    public static String commonLog(int cycleNumber, String message1, String message2) {
        // Same layout as the other commonLog, without the time.
        return String.format("%-11.11s; cycle %d; %s", message1, cycleNumber, message2);
    }

    public static boolean isNull(SNMP.Variable var) {
        if (var == null) { return true; }
        // Null, noSuchObject and noSuchInstance mean the agent returned no value, so they count as
        // null like a missing variable.
        switch (var.getValueCase()) {
            case NULL:
            case NO_SUCH_OBJECT:
            case NO_SUCH_INSTANCE:
                return true;
            default:
                return false;
        }
    }

    /** 8 bytes, big-endian; the inverse of DoubleVariable.bytesToDouble. */
    public static byte[] doubleToBytes(double value) {
        return ByteBuffer.allocate(8).putDouble(value).array();
    }

    public static boolean isNull(Variable var) {
        if (var == null) { return true; }
        // Same test as the protobuf overload, using the SNMP4J syntax code.
        int syntax = var.getSyntax();

        return syntax == SMIConstants.SYNTAX_NULL ||
          syntax == SMIConstants.EXCEPTION_NO_SUCH_OBJECT ||
          syntax == SMIConstants.EXCEPTION_NO_SUCH_INSTANCE;
    }


    /** Serialize object to byte array */
    static public byte[] serializeObjectAsBytes(Serializable obj, boolean compress) throws IOException {
        // The object stream is closed before the bytes are taken, so its buffered output is
        // flushed into ostr.
        ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(ostr)) {
            oos.writeObject(obj);
        }
        byte[] bytes;
        if (compress) {
            bytes = compress(ostr.toByteArray());
        } else {
            bytes = ostr.toByteArray();
        }
        return bytes;
    }

    /** deserialize object from a byte array */
    @Nullable
    static public Object deserializeObjectFromBytes(byte[] bytes) {
        // Null input gives null, and any failure while decompressing or reading the object is
        // logged and also gives null.
        if (bytes == null) { return null;}

        try {
            byte[] data;
            try {
                // GZIPInputStream throws ZipException when the header isn't gzip, and that is
                // taken to mean the data was never compressed. Other IO errors go to the outer
                // catch.
                data = uncompress(bytes);
            } catch (ZipException e) {
                // wasn't zipped, just use it as is
                data = bytes;
            }

            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
                return ois.readObject();
            }
        } catch (Exception e) {
            log.error("", e);
        }

        return null;
    }

    private static byte[] compress(byte[] bytes) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, which is why baos is read only after the try
        // block.
        try (GZIPOutputStream os = new GZIPOutputStream(baos)) {
            os.write(bytes, 0, bytes.length);
        }
        return baos.toByteArray();
    }

    private static byte[] uncompress(byte[] bytes) throws IOException {

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try (GZIPInputStream is = new GZIPInputStream(bais)) {
            // Reads 256 bytes at a time until read returns -1 at end of stream.
            byte[] tmp = new byte[256];
            while(true){
                int r = is.read(tmp);
                if(r < 0){
                    break;
                }
                buffer.write(tmp, 0, r);
            }
        }
        return buffer.toByteArray();
    }

}
