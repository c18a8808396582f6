/*
 * Gathers named measurement sources for one agent. Each source is a Measurable that reads a host,
 * process, JVM, file-system or Kafka value when it is asked. The uuid constructor opens a Sigar
 * handle, registers one set of sources per qualifying file system through findFileSystems, and
 * then registers a fixed set. All sources go into one sorted concurrent map keyed by measurable
 * name, so one key can hold several sources, for example one fsFreeSpace per file system. Readers
 * such as MeasurementsSnapshot walk getKeys and stream to pull the values. Most Sigar-backed
 * getters catch failures, log them and return NaN, 0 or an empty string instead of throwing.
 */
package net.nordarel.agent.measurements;

import com.google.common.annotations.VisibleForTesting;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.measurable.Measurable;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;

import org.apache.log4j.Logger;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemMap;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.ProcFd;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.jetbrains.annotations.NotNull;

public class Measurements {
    /**
     * Exact mount names, compared ignoring case, that findFileSystems skips even when they are
     * local or overlay.
     */
    private static final String[] fsNamesToIgnore = {
            "/etc/hosts",
            "/etc/hostname",
            "/etc/resolv.conf"
    };

    private final Logger log;
    private final String uuid;
    /**
     * Null only after the test constructor; getters that check it return NaN in that case.
     */
    private final transient Sigar sigar;

    /**
     * Maps each name to every measurable added under it, in the order they were added. The
     * skip-list keeps the keys sorted, so getKeys returns them alphabetically.
     */
    private final Map<String, List<Measurable>> data = new ConcurrentSkipListMap<>();

    /**
     * Wall-clock milliseconds when the uuid constructor ran; it stays 0 after the test
     * constructor.
     */
    private long startTime;

    // Rate of Kafka record "sends"
    // [0] - time of last update, in seconds
    // [1] - last "sends" value
    // [2] - difference of new value to [1] divided by time difference from [0]
    private final double kafkaRecordSendCountRate[] = {0, 0, 0};
    /**
     * Copied into snapshots; StatusSender sets it to true before its final status record.
     */
    private boolean offline;

    /**
     * Leaves sigar null and registers nothing, so getKeys is empty and the null-checking Sigar
     * getters return NaN.
     */
    @VisibleForTesting
    public Measurements() {
        uuid = "";
        sigar = null;
        log = LoggerFactory.getLogger(getClass().getName());
    }

    /**
     * Order matters: sigar and log must exist before findFileSystems, which queries Sigar and logs
     * each mount. The file-system sources are therefore added before the fixed ones.
     */
    public Measurements(String uuid) {
        this.uuid = uuid;
        sigar = new Sigar();
        log = LoggerFactory.getLogger(getClass().getName());
        startTime = System.currentTimeMillis();
        findFileSystems();

        add(new BaseMeasurable<>("hostName", "host", this::getHostName));
        // The method reference binds the Sigar instance now; each read calls getPid on it.
        add(new BaseMeasurable<>("pid", "Process", getSigar()::getPid));
        add(new BaseMeasurable<>("startTime", "Process", () -> startTime));
        // Uptime in seconds with a fraction: a start 1500 ms ago reads as 1.5.
        add(new BaseMeasurable<>("processUptime", "Process", () -> (System.currentTimeMillis() - startTime)
                / 1000.0));
        add(new BaseMeasurable<>("systemUptime", "OS", this::getUpTime));
        add(new BaseMeasurable<>("openFdCount", "OS", this::getNumOpenFd));
        add(new BaseMeasurable<>("localTimeMs", "OS", System::currentTimeMillis));
        add(new BaseMeasurable<>("jvmMemMax", "JVM", () -> Runtime.getRuntime().maxMemory()));
        add(new BaseMeasurable<>("jvmMemTotal", "JVM", () -> Runtime.getRuntime().totalMemory()));
        add(new BaseMeasurable<>("jvmMemFree", "JVM", () -> Runtime.getRuntime().freeMemory()));
        add(new BaseMeasurable<>("jvmMemUsed", "JVM", () ->
                Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        add(new BaseMeasurable<>("cpuUsage", "OS", this::getCpuUsage));
        add(new BaseMeasurable<>("procMem", "Process Memory", this::getProcessMemory));
        add(new BaseMeasurable<>("systemMemFreePercent", "System Memory", this::getSystemFreeMemory));
        add(new BaseMeasurable<>("systemMemTotal", "System Memory", this::getSystemTotalMemory));
        // Mean over all producer client ids, or NaN when no producer MBean matches; two producers
        // at 100 and 300 give 200.
        add(new BaseMeasurable<>("kafkaProducersRecordSendTotal", "Kafka", () -> {
            Collection<Double> values = getKafkaProducerMetricValue("record-send-total");

            return values.stream().mapToDouble(v -> v).average().orElse(Double.NaN);
        }));
        add(new BaseMeasurable<>("kafkaProducersRecordSizeAvg", "Kafka", () -> {
            Collection<Double> values = getKafkaProducerMetricValue("record-size-avg");

            return values.stream().mapToDouble(v -> v).average().orElse(Double.NaN);
        }));
        // The largest of the per-producer maxima, or NaN with no producers.
        add(new BaseMeasurable<>("kafkaProducersRecordSizeMax", "Kafka", () -> {
            Collection<Double> values = getKafkaProducerMetricValue("record-size-max");

            return values.stream().mapToDouble(v -> v).max().orElse(Double.NaN);
        }));
        add(new BaseMeasurable<>("kafkaConsumerRecordsConsumedTotal", "Kafka", () -> {
            Collection<Double> values = getKafkaConsumerMetricValue("records-consumed-total");

            return values.stream().mapToDouble(v -> v).average().orElse(Double.NaN);
        }));
        // The worst of each consumer's own maximum lag.
        add(new BaseMeasurable<>("kafkaConsumerRecordsLagMax", "Kafka", () -> {
            Collection<Double> values = getKafkaConsumerMetricValue("records-lag-max");

            return values.stream().mapToDouble(v -> v).max().orElse(Double.NaN);
        }));
    }

    /**
     * Sums record-send-total over every producer and feeds it into the rate tuple. Call it
     * periodically: the first call only seeds the tuple.
     */
    public void record() {
        Collection<Double> values = getKafkaProducerMetricValue("record-send-total");
        rate(kafkaRecordSendCountRate, values.stream().mapToDouble(v -> v).sum());
    }

    /**
     * A zero timestamp marks an unseeded tuple, so the first call stores the time and value and
     * sets the rate to NaN. A later call yields units per second: a value of 100 at t=10 s, then
     * 160 at t=40 s, gives (160-100)/(40-10) = 2. Two calls within the same millisecond leave a
     * zero divisor, so the rate becomes infinite or NaN.
     */
    protected void rate(double[] tuple, double newValue) {
        double now = System.currentTimeMillis() / 1000.0;
        
        if (tuple[0] == 0) {
            tuple[0] = now;
            tuple[1] = newValue;
            tuple[2] = Double.NaN;
            return;
        }

        tuple[2] = (newValue - tuple[1]) / (now - tuple[0]);

        tuple[0] = now;
        tuple[1] = newValue;
    }

    /**
     * Keyed by measurable.name(); a second measurable with the same name is appended and does not
     * replace the first.
     */
    public void add(Measurable measurable) {
        data.computeIfAbsent(measurable.name(),
                k -> new ArrayList<Measurable>()).add(measurable);
    }

    /**
     * An unknown name gives an empty stream; null entries are filtered out.
     */
    public Stream<Measurable> stream(String name) {
        List<Measurable> ml = data.get(name);
        if (ml == null) {
            return Stream.empty();
        }
        return ml.stream().filter(Objects::nonNull);
    }

    /**
     * This is the map's live key view, so it reflects later adds.
     */
    public Collection<String> getKeys() {
        return data.keySet();
    }

    public String getUuid() {
        return uuid;
    }

    public Sigar getSigar() {
        return sigar;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * Returns an empty string when Sigar fails.
     */
    protected String getHostName() {
        try {
            return getSigar().getNetInfo().getHostName();
        } catch (SigarException e) {
            log.error(e);
        }
        return "";
    }

    protected double getCpuUsage() {
        try {
            // Sigar gives combined CPU as a fraction, so 0.25 becomes 25.0 percent; the result is
            // 0 on failure.
            return getSigar().getCpuPerc().getCombined() * 100.0;
        } catch (SigarException e) {
            log.error(e);
        }
        return 0;
    }

    protected double getUpTime() {
        try {
            return getSigar().getUptime().getUptime();
        } catch (SigarException e) {
            log.error(e);
        }
        return 0;
    }

    /**
     * Counts the descriptors of this process through Sigar. In the fallback it returns 0 when the
     * platform bean is not the Unix variant or throws anything.
     */
    protected long getNumOpenFd() {
        try {
            long pid = sigar.getPid();
            ProcFd procFd = sigar.getProcFd(pid);
            return procFd.getTotal();
        } catch (SigarException e) {         // Fallback to com.sun.management.UnixOperatingSystemMXBean
            try {
                OperatingSystemMXBean osStats = ManagementFactory.getOperatingSystemMXBean();

                if (!(osStats instanceof com.sun.management.UnixOperatingSystemMXBean)) {
                    return 0;
                }
                return ((com.sun.management.UnixOperatingSystemMXBean)osStats).getOpenFileDescriptorCount();
            } catch (Throwable t) {
                return 0;
            }
        }
    }

    /**
     * Runs once, from the uuid constructor. Each qualifying file system gets fsFreeSpace,
     * fsTotalSpace, fsReads and fsWrites measurables, with its mount name as the second argument,
     * so each of those keys holds one entry per file system. A SigarException ends the scan and
     * keeps the entries added so far.
     */
    protected void findFileSystems() {
        if (getSigar() == null) {
            return;
        }

        try {
            FileSystemMap fileSystemMap = getSigar().getFileSystemMap();
            for (Object fsn : fileSystemMap.keySet()) {
                String fsName = (String)fsn;
                FileSystem fs = fileSystemMap.getFileSystem(fsName);
                if (fs == null) continue;
                // Every mounted file system is logged, including the ones skipped below.
                log.info("Filesystem: name="+fsName+", dir="+fs.getDirName()+", dev="+fs.getDevName()+", type"+fs.getType()+
                        ", typeName="+fs.getTypeName()+", sysTypeName="+fs.getSysTypeName()+", options="+fs.getOptions()+
                ", flags="+fs.getFlags()
                );
                // Look only for local and overlay file systems, skipping the ignored names
                if ((Arrays.stream(fsNamesToIgnore).anyMatch(fsName::equalsIgnoreCase)) ||
                (!fs.getTypeName().equalsIgnoreCase("local")) &&
                !(fs.getSysTypeName().equalsIgnoreCase("overlay"))) continue;

                // Add the file system's measurables
                add(new BaseMeasurable<>("fsFreeSpace",
                        fsName,
                        () -> getFsFreeSpace(fsName)));
                // Each lambda captures its own fsName, so every read queries that mount afresh.
                add(new BaseMeasurable<>("fsTotalSpace",
                        fsName,
                        () -> getFsTotalSpace(fsName)));
                add(new BaseMeasurable<>("fsReads",
                        fsName,
                        ()-> getFsReadsBytes(fsName)));
                add(new BaseMeasurable<>("fsWrites",
                        fsName,
                        ()-> getFsWritesBytes(fsName)));
            }
        } catch (SigarException e) {
            log.error("Sigar exception: ", e);
        }
    }

    /**
     * Looks the mount up again on every read, so a file system that has gone gives NaN. Sigar
     * reports space in kilobytes, hence the scaling to bytes.
     */
    protected double getFsFreeSpace(String fsName) {
        if (getSigar() != null) {
            try {
                FileSystemMap fileSystemMap = getSigar().getFileSystemMap();
                FileSystem fs = fileSystemMap.getFileSystem(fsName);
                if (fs == null) return Double.NaN;
                FileSystemUsage fileSystemUsage = getSigar().getFileSystemUsage(fsName);
                return fileSystemUsage.getAvail() * 1024;
            } catch (SigarException e) {
                log.error(e);
            }
        }
        return Double.NaN;
    }

    /**
     * Same lookup as getFsFreeSpace; the total kilobytes are scaled to bytes.
     */
    protected double getFsTotalSpace(String fsName) {
        if (getSigar() != null) {
            try {
                FileSystemMap fileSystemMap = getSigar().getFileSystemMap();
                FileSystem fs = fileSystemMap.getFileSystem(fsName);
                if (fs == null) return Double.NaN;
                FileSystemUsage fileSystemUsage = getSigar().getFileSystemUsage(fsName);
                return fileSystemUsage.getTotal() * 1024;
            } catch (SigarException e) {
                log.error(e);
            }
        }
        return Double.NaN;
    }

    /**
     * Returns Sigar's disk read byte figure unscaled, unlike the two space getters.
     */
    protected double getFsReadsBytes(String fsName) {
        if (getSigar() != null) {
            try {
                FileSystemMap fileSystemMap = getSigar().getFileSystemMap();
                FileSystem fs = fileSystemMap.getFileSystem(fsName);
                if (fs == null) return Double.NaN;
                FileSystemUsage fileSystemUsage = getSigar().getFileSystemUsage(fsName);
                return fileSystemUsage.getDiskReadBytes();
            } catch (SigarException e) {
                log.error(e);
            }
        }
        return Double.NaN;
    }

    /**
     * Returns Sigar's disk write byte figure unscaled.
     */
    protected double getFsWritesBytes(String fsName) {
        if (getSigar() != null) {
            try {
                FileSystemMap fileSystemMap = getSigar().getFileSystemMap();
                FileSystem fs = fileSystemMap.getFileSystem(fsName);
                if (fs == null) return Double.NaN;
                FileSystemUsage fileSystemUsage = getSigar().getFileSystemUsage(fsName);
                return fileSystemUsage.getDiskWriteBytes();
            } catch (SigarException e) {
                log.error(e);
            }
        }
        return Double.NaN;
    }

    /**
     * Resident size of this process. It catches any Exception, not only SigarException, and
     * returns NaN then.
     */
    protected double getProcessMemory() {
        if (sigar != null) {
            try {
                long pid = sigar.getPid();
                ProcMem procMem = sigar.getProcMem(pid);
                return procMem.getResident();
            } catch (Exception e) {
                log.error(e);
            }
        }
        return Double.NaN;
    }

    /**
     * A percentage such as 37.5, not a fraction; NaN when Sigar is absent, returns null or fails.
     */
    protected double getSystemFreeMemory() {
        if (sigar != null) {
            try {
                Mem mem = sigar.getMem();
                if (mem == null) return Double.NaN;
                return mem.getFreePercent();
            } catch (SigarException e) {
                log.error(e);
            }
        }
        return Double.NaN;
    }

    /**
     * Total system memory as Sigar reports it, unscaled; NaN on the same conditions as above.
     */
    protected double getSystemTotalMemory() {
        if (sigar != null) {
            try {
                Mem mem = sigar.getMem();
                if (mem == null) return Double.NaN;
                return mem.getTotal();
            } catch (SigarException e) {
                log.error(e);
            }
        }
        return Double.NaN;
    }

    /**
     * The client-id wildcard matches every producer registered with this JVM's platform MBean
     * server.
     */
    protected Collection<Double> getKafkaProducerMetricValue(String metricName) {
       return collectMBeanObjectMetricValues("kafka.producer:type=producer-metrics,client-id=*", metricName);
    }

    protected Collection<Double> getKafkaConsumerMetricValue(String metricName) {
        return collectMBeanObjectMetricValues("kafka.consumer:type=consumer-fetch-manager-metrics,client-id=*", metricName);
    }

    /**
     * Any failure, including a malformed name, yields an empty list, which the Kafka measurables
     * turn into NaN. InstanceNotFoundException is logged only as a warning.
     */
    protected Collection<Double> collectMBeanObjectMetricValues(String objectName, String metricName) {
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            return collectMBeanObjectMetricValues(mBeanServer, new ObjectName(objectName), metricName);
        } catch (Exception e) {
            if (e instanceof javax.management.InstanceNotFoundException) {
                log.warn("javax.management.InstanceNotFoundException: " + e);
            } else {
                log.error("", e);
            }
            return Collections.emptyList();
        }
    }

    @NotNull
    protected List<Double> collectMBeanObjectMetricValues(MBeanServer mBeanServer, ObjectName objectName, String metricName) {
        // A null query adds no filter beyond the pattern; no match gives an empty list and no
        // error.
        Set<ObjectName> objectNames = mBeanServer.queryNames(objectName, null);

        List<Double> res = new ArrayList<>();
        for (ObjectName oname : objectNames) {
            try {
                String[] metricNames = {metricName};
                for (Attribute attribute : mBeanServer.getAttributes(oname, metricNames).asList()) {
                    Object value = attribute.getValue();
                    String attributeName = attribute.getName();
                    // String values are skipped. Any other non-Double value fails the cast; the
                    // catch below logs that and drops only this bean.
                    if (attributeName.equals(metricName) && !(value instanceof String)) {
                        res.add(((Double) value).doubleValue());
                    }
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }
        return res;
    }
}
