/*
 * Logs a table of selected metrics for each registered Kafka producer, with one column per
 * producer and one row per metric. run builds the table. logProducerMetrics fills one producer's
 * column and saves its values in producerStats, so the next run can show how much each value grew
 * since the previous one. printTable then pads and aligns the columns for the log.
 */
package net.nordarel.agent.watchdog;

import com.google.common.base.Joiner;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.log4j.Logger;

public class KafkaMonitor implements Runnable {

    private static final String LOGGER_NAME = "watchdog";
    private static final Logger log = Logger.getLogger(LOGGER_NAME);

    private static KafkaMonitor instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    static public KafkaMonitor getInstance() {
        if (instance == null) {
            instance = new KafkaMonitor();
        }
        return instance;
    }

    /**
     * Metrics shown, in row order. "version" is printed as text, and the rest are read as doubles.
     */
    private final static List<String> M_NAMES = Lists.newArrayList(
      "version",
      "record-send-total",
      "record-error-total",
      "record-size-max",
      "record-queue-time-avg",
      "record-retry-total",
      "produce-throttle-time-avg"
    );
    /**
     * For each producer name, the values from the previous run, used to compute the growth shown
     * in parentheses.
     */
    private final Map<String, Map<String, Object>> producerStats = new TreeMap<>();

    private final Map<String, KafkaProducer<?, ?>> producers = new TreeMap<>();

    /**
     * Registering an existing name replaces the earlier producer.
     */
    public void registerProducer(String name, KafkaProducer<?, ?> producer) {
        producers.put(name, producer);
    }

    @Override
    public void run() {
        log.info("Kafka producer metrics: ");
        // Keys keep insertion order, so the header row comes first and the metric rows follow in
        // M_NAMES order. Each key's first value is the row label.
        Multimap<String, String> table = LinkedListMultimap.create();
        table.put("header", "metric");
        for (String key : M_NAMES) {
            table.put(key, key);
        }

        try {
            for (String name : producers.keySet()) {
                // Each producer adds one header cell, and logProducerMetrics adds one cell to each
                // metric row, keeping rows and header aligned.
                table.put("header", name);
                logProducerMetrics(name, producers.get(name), table);
            }
            printTable(table);
        } catch(Exception e) {
            log.error("", e);
        }
        log.info("");
    }

    private void logProducerMetrics(String name, KafkaProducer<?,?> producer, Multimap<String, String> table) {

        Map<String, Object> oldStats = producerStats.computeIfAbsent(name, k -> new TreeMap<>());

        Map<MetricName, ? extends Metric> metrics = producer.metrics();
        List<MetricName> names = Lists.newArrayList();

        names.addAll(metrics.keySet());

        Map<String, Object> newProducerStats = new TreeMap<>();

        for(MetricName metricName : names) {
            // Per-topic metrics carry the same names as the producer totals, so they are skipped.
            if (M_NAMES.contains(metricName.name()) && !metricName.tags().containsKey("topic")) {
                // Only producer-wide values reach newProducerStats under their plain name, which
                // is the key the row loop below looks up.
                recordMetricValue(metrics, metricName, newProducerStats);
            }
        }

        // A cell shows the current value, plus the change since the last run when that change is
        // nonzero. For example, record-send-total 120 then 150 prints "150.000000 (+30.0)", and a
        // producer's first run prints just the value.
        for(String key : M_NAMES) {
            Object newVal = newProducerStats.get(key);
            if (key.equals("version")) {
                table.put(key, newVal.toString());
                continue;
            }

            double newValue = (double) newVal;
            Object oldVal = oldStats.get(key);
            if (oldVal == null) {
                table.put(key, formatValue(newValue, 0));
                continue;
            }
            double oldValue = (double) oldVal;
            double delta = newValue - oldValue;
            table.put(key, formatValue(newValue, delta));
        }

        // Replaces the snapshot in place, so the next delta covers exactly one interval.
        oldStats.clear();
        oldStats.putAll(newProducerStats);
    }

    private String formatValue(double value, double delta) {
        if (delta == 0) {
            return String.format("%f", value);
        } else {
            return String.format("%f (+%.1f)", value, delta);
        }
    }

    /**
     * Pads rows with empty cells, finds each column's width as its longest cell, and logs every
     * row right-aligned, with " | " between cells.
     */
    private void printTable(Multimap<String, String> table) {
        Map<Integer, Integer> columnWidths = new TreeMap<>();
        int nColumns = table.get("header").size();
        for (String key : table.keySet()) {
            Collection<String> row = table.get(key);

            for (int j = 0; j < nColumns - row.size(); j++) {
                table.put(key, "");
            }
        }

        for(int i=0; i<nColumns; i++) {
            for (String name : table.keySet()) {
                Collection<String> row = table.get(name);

                if (row.size() <= i) { continue;}

                String columnTxt = Lists.newArrayList(row).get(i);
                Integer w = columnWidths.computeIfAbsent(i, k -> 0);
                columnWidths.put(i, Integer.max(w, columnTxt.length()));
            }
        }

        List<String> tf = Lists.newArrayList();
        for(int i=0; i<nColumns; i++) {
            tf.add("%" +columnWidths.get(i)+"s");
        }
        String tableRowFormat = Joiner.on(" | ").join(tf);
        // The header row's values fill the format in order: "metric" first, then one producer name
        // per column.
        String header = String.format(tableRowFormat, table.get("header").toArray());
        int totalWidth = header.length();
        log.info(header);
        // Builds totalWidth spaces and turns them into dashes, giving a rule as wide as the
        // header.
        log.info(String.format("%"+ totalWidth +"s", " ").replace(" ", "-"));
        for (String name : table.keySet()) {
            if (name.equals("header")) continue;
                log.info(String.format(tableRowFormat, table.get(name).toArray()));
        }
    }

    private String recordMetricValue(Map<MetricName, ? extends Metric> metrics, MetricName metricName, Map<String, Object> newProducerStats) {
        String key = metricName.name();
        // Metrics tagged with node-id are stored as "name/id", which keeps them apart from the
        // plain-name totals that the row loop reads.
        if (metricName.tags().containsKey("node-id")) {
            key += "/" + metricName.tags().get("node-id");
        }
        newProducerStats.put(key, metrics.get(metricName).metricValue());
        return key;
    }
}
