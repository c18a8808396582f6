/*
 * Collects host, process, JVM, filesystem and Kafka client metrics through Sigar, the JMX platform
 * MBean server and the Java runtime. The constructor registers each metric as a measurable built
 * from a supplier, grouped by name in a sorted concurrent map. Callers list the names with getKeys
 * and read the measurables of one name through stream. The supplier helpers catch their own
 * failures and return a fallback such as NaN, 0 or an empty host name. record keeps a separate
 * per-second send rate for producers, and offline is a flag that travels with the readings.
 */
package net.nordarel.agent.measurements;

import com.google.common.annotations.VisibleForTesting;
import com.sun.management.UnixOperatingSystemMXBean;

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
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.nordarel.agent.common.Ema;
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
import org.jetbrains.annotations.Nullable;

/**
 * <p> Currently we use Sigar (hyperic) to collect OS metrics.
 */

public class Measurements {
    private final Logger log;
    /**
     * Stays -1 until setPid is called; the pid lambda, getNumOpenFd and getProcessMemory read this
     * field when they run, so a later setPid is seen by measurables registered earlier.
     */
    private long pid = -1;
    private final String uuid;
    /**
     * Null when built by the no-argument constructor; the Sigar helpers then either return NaN
     * after a null check or end up in their catch blocks.
     */
    private final transient Sigar sigar;

    /**
     * Maps a metric name to every measurable registered under it, with names kept sorted; one name
     * can hold several entries, as the filesystem metrics do with one entry per kept filesystem.
     */
    private final Map<String, List<Measurable>> data = new ConcurrentSkipListMap<>();
    /**
     * Previous smoothed CPU value, passed to Ema on each getCpuUsage call and replaced by its
     * result; it starts at 0 and carries over between calls, so each reading depends on the
     * earlier ones.
     */
    private double averageCpuUsage = 0;

    private long startTime;
    /**
     * State for rate: index 0 is the last sample time in seconds, 1 the last value, 2 the computed
     * per-second rate; a time of 0 means no sample has been taken yet.
     */
    private final double[] kafkaRecordSendCountRate = new double[] {0, 0, 0};

    private boolean offline; // set by StatusSender during shutdown

    /**
     * Leaves sigar null, startTime 0 and the map empty, so stream returns nothing for any name.
     */
    @VisibleForTesting
    public Measurements() {
        uuid = "";
        sigar = null;
        this.log = LoggerFactory.getLogger(getClass().getName());
    }

    public Measurements(String uuid) {
        this.uuid = uuid;
        this.log = LoggerFactory.getLogger(getClass().getName());
        sigar = new Sigar();
        log.info("Sigar object created successfully");
        startTime = System.currentTimeMillis();
        // Filesystems are scanned only once, here; a filesystem mounted later gets no measurables.
        findFileSystems();
        log.info("file systems scanned and analysed");
        add(new BaseMeasurable<>("hostName", "host", this::getHostName));
        add(new BaseMeasurable<>("pid", "Process", () -> pid));
        add(new BaseMeasurable<>("startTime", "Process", () -> startTime));
        // Dividing by 1000.0 keeps fractional seconds: 90,500 ms after startTime reads 90.5.
        add(new BaseMeasurable<>("processUptime", "Process", () -> (System.currentTimeMillis() - startTime) / 1000.0));
        add(new BaseMeasurable<>("systemUptime", "OS", this::getUpTime));
        add(new BaseMeasurable<>("openFdCount", "OS", this::getNumOpenFd));
        add(new BaseMeasurable<>("localTimeMs", "OS", System::currentTimeMillis));

        add(new BaseMeasurable<>("jvmMemMax", "JVM", () -> Runtime.getRuntime().maxMemory()));
        add(new BaseMeasurable<>("jvmMemTotal", "JVM", () -> Runtime.getRuntime().totalMemory()));
        add(new BaseMeasurable<>("jvmMemFree", "JVM", () -> Runtime.getRuntime().freeMemory()));
        add(new BaseMeasurable<>("jvmMemUsed", "JVM", () -> Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

        add(new BaseMeasurable<>("cpuUsage", "OS", this::getCpuUsage));
        add(new BaseMeasurable<>("procMem", "Process Memory", this::getProcessMemory));
        add(new BaseMeasurable<>("systemMemFreePercent", "System Memory", this::getSystemFreeMemory));
        add(new BaseMeasurable<>("systemMemTotal", "System Memory", this::getSystemTotalMemory));

        // Each Kafka supplier queries the platform MBean server on every call, matching every
        // client-id. With no matching client the list is empty and the result is NaN. Totals are
        // averaged across clients, so producers with 100 and 300 sent records give 200.0.
        add(new BaseMeasurable<>("kafkaProducersRecordSendTotal", "Kafka", //
                () -> {
                    Collection<Double> values = collectMBeanObjectMetricValues("kafka.producer:type=producer-metrics,client-id=*", "record-send-total");
                    return values.stream().mapToDouble(v -> v).average().orElse(Double.NaN);
                }));
        add(new BaseMeasurable<>("kafkaProducersRecordSizeAvg", "Kafka", //
                () -> {
                    Collection<Double> values = collectMBeanObjectMetricValues("kafka.producer:type=producer-metrics,client-id=*", "record-size-avg");
                    return values.stream().mapToDouble(v -> v).average().orElse(Double.NaN);
                }));
        // Uses max instead of average, giving the largest record size reported by any producer.
        add(new BaseMeasurable<>("kafkaProducersRecordSizeMax", "Kafka", //
                () -> {
                    Collection<Double> values = collectMBeanObjectMetricValues("kafka.producer:type=producer-metrics,client-id=*", "record-size-max");
                    return values.stream().mapToDouble(v -> v).max().orElse(Double.NaN);
                }));

        add(new BaseMeasurable<>("kafkaConsumerRecordsConsumedTotal", "Kafka", //
                () -> {
                    Collection<Double> values = collectMBeanObjectMetricValues("kafka.consumer:type=consumer-fetch-manager-metrics,client-id=*", "records-consumed-total");
                    return values.stream().mapToDouble(v -> v).average().orElse(Double.NaN);
                }));
        add(new BaseMeasurable<>("kafkaConsumerRecordsLagMax", "Kafka", //
                () -> {
                    Collection<Double> values = collectMBeanObjectMetricValues("kafka.consumer:type=consumer-fetch-manager-metrics,client-id=*", "records-lag-max");
                    // The worst lag of any client, like kafkaProducersRecordSizeMax.
                    return values.stream().mapToDouble(v -> v).max().orElse(Double.NaN);
                }));
        add(new BaseMeasurable<>("kafkaConsumerConnectionCount", "Kafka", //
                () -> {
                    Collection<Double> values = collectMBeanObjectMetricValues("kafka.consumer:type=consumer-metrics,client-id=*", "connection-count");
                    return values.stream().mapToDouble(v -> v).average().orElse(Double.NaN);
                }));
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    /**
     * Sums record-send-total over all producers and passes the sum to rate, so
     * kafkaRecordSendCountRate[2] holds sends per second between the last two calls. With no
     * producer MBeans the sum is 0.0, which rate treats like any other sample.
     */
    public void record() {
        try {
            Collection<Double> values = collectMBeanObjectMetricValues("kafka.producer:type=producer-metrics,client-id=*", "record-send-total");
            rate(kafkaRecordSendCountRate, values.stream().mapToDouble(v -> v).sum());
        } catch (Throwable e) {
            log.error("", e);
        }
    }

    /**
     * The first call only stores the time and value and sets the rate to NaN. Later calls divide
     * the change in value by the elapsed seconds: with {100, 50} stored, a call at 110 s with 80
     * gives (80 - 50) / 10 = 3.0 per second. Two calls in the same millisecond divide by zero and
     * give an infinite or NaN rate.
     */
    protected void rate(double[] tuple, double newValue) {
        double now = System.currentTimeMillis() / 1000.;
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
     * Never replaces anything: a measurable whose name already exists is appended to that name's
     * list.
     */
    public void add(Measurable measurable) {
        data.computeIfAbsent(measurable.name(), k -> new ArrayList<>()).add(measurable);
    }

    /**
     * An unknown name gives an empty stream, and null list entries are filtered out.
     */
    public Stream<Measurable> stream(String name) {
        List<Measurable> ml = data.get(name);
        if (ml == null) {
            return Stream.empty();
        }
        return ml.stream().filter(Objects::nonNull);
    }

    public Collection<String> getKeys() {
        // This is the map's live key view, so names added later by add show up in it.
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
     * Any failure, including a null sigar, is logged and gives an empty host name.
     */
    protected String getHostName() {
        try {
            return sigar.getNetInfo().getHostName();
        } catch (Throwable e) {
            log.error(e);
            return "";
        }
    }

    /**
     * Scales the combined CPU fraction by 100, so 0.37 becomes 37.0. It then passes that value,
     * the stored average and 12 to Ema and keeps the result for the next call. On failure it
     * returns 0.0 and leaves the stored average unchanged.
     */
    protected double getCpuUsage() {
        try {
            double usage = sigar.getCpuPerc().getCombined() * 100;
            averageCpuUsage = Ema.computeEma(usage, averageCpuUsage, 12);
            return averageCpuUsage;
        } catch (Throwable e) {
            log.error(e);
            return 0.0;
        }
    }

    protected double getUpTime() {
        try {
            return sigar.getUptime().getUptime();
        } catch (Throwable e) {
            log.error(e);
            return 0.0;
        }
    }

    /**
     * First asks Sigar for the descriptor count of pid. If that throws, including when sigar is
     * null, it falls back to the JMX count of this JVM's own descriptors. That count is only
     * available from a Unix operating-system bean; otherwise the result is 0.
     */
    protected long getNumOpenFd() {
        try {
            ProcFd procFd = sigar.getProcFd(pid);
            return procFd.getTotal();
        } catch (Throwable e) {
            try {
                OperatingSystemMXBean osStats = ManagementFactory.getOperatingSystemMXBean();
                if (!(osStats instanceof UnixOperatingSystemMXBean)) {
                    return 0;
                }
                UnixOperatingSystemMXBean unixOsStats = (UnixOperatingSystemMXBean) osStats;
                return unixOsStats.getOpenFileDescriptorCount();
            } catch (Throwable e1) {
                return 0;
            }
        }
    }

    /**
     * Compared case-insensitively with the filesystem names, which skips these entries even when
     * they are local.
     */
    private static final String[] fsNamesToIgnore = new String[]{"/etc/hosts", "/etc/hostname", "/etc/resolv.conf"};

    /**
     * Registers four measurables for each kept filesystem, and each supplier captures the
     * filesystem name so it re-reads usage on every call. Only filesystems with type name local or
     * system type overlay are kept. An exception stops the scan, but filesystems already
     * registered keep their measurables.
     */
    protected void findFileSystems() {
        if (getSigar() == null) {
            return;
        }
        log.info("scanning file systems");
        FileSystemMap fileSystemMap;
        try {
            fileSystemMap = getSigar().getFileSystemMap();
            for (Object fsn : fileSystemMap.keySet()) {
                String fsName = (String) fsn;
                FileSystem fs = fileSystemMap.getFileSystem(fsName);
                if (fs == null) {
                    continue;
                }
                log.info("Filesystem: name=" + fsName + ", dir=" + fs.getDirName() +
                    ", dev=" + fs.getDevName() + ", type" + fs.getType() +
                    ", typeName=" + fs.getTypeName() + ", sysTypeName=" +
                    fs.getSysTypeName() + ", options=" + fs.getOptions() + ", flags=" + fs.getFlags());
                if (Arrays.stream(fsNamesToIgnore).anyMatch(fsName::equalsIgnoreCase)) {
                    continue;
                }
                if (!(fs.getTypeName().equalsIgnoreCase("local") ||
                        fs.getSysTypeName().equalsIgnoreCase("overlay"))) {
                    continue; // ignore non-local filesystems
                }
                add(new BaseMeasurable<>("fsFreeSpace", fsName, () -> getFsFreeSpace(fsName)));
                add(new BaseMeasurable<>("fsTotalSpace", fsName, () -> getFsTotalSpace(fsName)));
                add(new BaseMeasurable<>("fsReads", fsName, () -> getFsReadsBytes(fsName)));
                add(new BaseMeasurable<>("fsWrites", fsName, () -> getFsWritesBytes(fsName)));
            }
        } catch (Throwable e) {
            log.error("Sigar exception: ", e);
        }
    }

    @Nullable
    private FileSystemUsage getFsUsage(String fsName) throws SigarException {
        FileSystemMap fileSystemMap = getSigar().getFileSystemMap();
        FileSystem fs = fileSystemMap.getFileSystem(fsName);
        if (fs == null) {
            return null;
        }
        return getSigar().getFileSystemUsage(fsName);
    }

    /**
     * @return free filesystem space in bytes
     */
    protected double getFsFreeSpace(String fsName) {
        if (getSigar() == null) {
            return Double.NaN;
        }
        try {
            FileSystemUsage fileSystemUsage = getFsUsage(fsName);
            if (fileSystemUsage == null) {
                return Double.NaN;
            }
            // Sigar reports sizes in kilobytes, so multiplying by 1024 turns 2,048 KB into
            // 2,097,152 bytes.
            return fileSystemUsage.getAvail() * 1024;
        } catch (Throwable e) {
            log.error(e);
            return Double.NaN;
        }
    }

    /**
     * @return total filesystem space in bytes
     */
    protected double getFsTotalSpace(String fsName) {
        if (getSigar() == null) {
            return Double.NaN;
        }
        try {
            FileSystemUsage fileSystemUsage = getFsUsage(fsName);
            if (fileSystemUsage == null) {
                return Double.NaN;
            }
            return fileSystemUsage.getTotal() * 1024;
        } catch (Throwable e) {
            log.error(e);
            return Double.NaN;
        }
    }

    /**
     * @return fs bytes read (total)
     */
    protected double getFsReadsBytes(String fsName) {
        if (getSigar() == null) {
            return Double.NaN;
        }
        try {
           FileSystemUsage fileSystemUsage = getFsUsage(fsName);
            if (fileSystemUsage == null) {
                return Double.NaN;
            }
            // Read and write counts are returned as Sigar gives them, without the 1024 factor.
            return fileSystemUsage.getDiskReadBytes();
        } catch (Throwable e) {
            log.error(e);
            return Double.NaN;
        }
    }

    /**
     * @return fs bytes written (total)
     */
    protected double getFsWritesBytes(String fsName) {
        if (getSigar() == null) {
            return Double.NaN;
        }
        try {
            // Does the same lookup as getFsUsage inline and returns NaN when the filesystem is no
            // longer in the map.
            FileSystemMap fileSystemMap = getSigar().getFileSystemMap();
            FileSystem fs = fileSystemMap.getFileSystem(fsName);
            if (fs == null) {
                return Double.NaN;
            }
            FileSystemUsage fileSystemUsage = getSigar().getFileSystemUsage(fsName);
            return fileSystemUsage.getDiskWriteBytes();
        } catch (Throwable e) {
            log.error(e);
            return Double.NaN;
        }
    }

    /**
     * @return resident memory used by process
     */
    protected double getProcessMemory() {
        if (sigar == null) {
            return Double.NaN;
        }
        try {
            // Resident size of pid, so the result depends on setPid having been called.
            ProcMem procMem = sigar.getProcMem(pid);
            return procMem.getResident();
        } catch (Throwable e) {
            log.error(e);
            return Double.NaN;
        }
    }

    /**
     * @return percent of free system memory
     */
    protected double getSystemFreeMemory() {
        if (sigar == null) {
            return Double.NaN;
        }
        try {
            Mem mem = sigar.getMem();
            if (mem == null) {
                return Double.NaN;
            }
            return mem.getFreePercent();
        } catch (Throwable e) {
            log.error(e);
            return Double.NaN;
        }
    }

    /**
     * @return total system memory
     */
    protected double getSystemTotalMemory() {
        if (sigar == null) {
            return Double.NaN;
        }
        try {
            Mem mem = sigar.getMem();
            if (mem == null) {
                return Double.NaN;
            }
            return mem.getTotal();
        } catch (Throwable e) {
            log.error(e);
            return Double.NaN;
        }
    }

    /**
     * Parses the pattern and queries the platform MBean server. A missing MBean is logged as a
     * warning and any other failure, such as a malformed name, as an error; either way the result
     * is an empty list.
     */
    protected Collection<Double> collectMBeanObjectMetricValues(String objectName, String metricName) {
        try {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            return collectMBeanObjectMetricValues(mBeanServer, new ObjectName(objectName), metricName);
        } catch (Exception e) {
            if (e instanceof InstanceNotFoundException) {
                log.warn("javax.management.InstanceNotFoundException: " + e);
            } else {
                log.error("", e);
            }
        }
        return Collections.emptyList();
    }

    @NotNull
    protected List<Double> collectMBeanObjectMetricValues(MBeanServer mBeanServer, ObjectName objectName, String metricName) {
        Set<ObjectName> objectNames = mBeanServer.queryNames(objectName, null);
        List<Double> res = new ArrayList<>();
        for (ObjectName oname : objectNames) {
            try {
                for (Attribute a : mBeanServer.getAttributes(oname, new String[] {metricName}).asList()) {
                    Object value = a.getValue();
                    String mname = a.getName();
                    if (mname.equals(metricName) && !(value instanceof String)) {
                        res.add((double) value);
                    }
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }
        return res;
    }

}
