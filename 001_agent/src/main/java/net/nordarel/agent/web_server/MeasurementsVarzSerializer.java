/*
 * Renders a Measurements snapshot as plain text, one measurement per line in the form
 * component.name=value. Lines are joined with newlines, with no newline after the last line.
 * Unlike the JSON form, keys are not sorted, so the line order follows the snapshot's key order.
 * Any Throwable is logged and gives an empty result. VarzServlet serves this output at /varz.
 */
package net.nordarel.agent.web_server;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.MeasurementsSnapshot;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

public class MeasurementsVarzSerializer implements Serializer<Measurements> {
    private static final byte[] EMPTY_BYTES = new byte[0];

    private final Logger log;

    MeasurementsVarzSerializer() {
        log = LoggerFactory.getLogger(getClass().getName());
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {}

    @Override
    public byte[] serialize(String topic, Measurements measurements) {
        try {
            if (measurements == null) {
                return "".getBytes();
            }
            MeasurementsSnapshot snapshot = new MeasurementsSnapshot(measurements);
            snapshot.load();

            List<String> res = new ArrayList<>();
            // Flattens every key's measurements into one sequence, so the text keeps no per-key
            // grouping.
            snapshot.keys().stream().flatMap(snapshot::stream).forEach(ms -> {
                // Spaces in the component become underscores so the key part has no blanks. For
                // example, component "disk io", name "reads" and value 5 give the line
                // disk_io.reads=5.
                String component = ms.getComponent().replace(" ", "_");
                res.add(component + "." + ms.getName() + "=" + ms.getValue());
            });
            return Joiner.on("\n").join(res).getBytes();
        } catch(Throwable e) {
            log.error("", e);
            return EMPTY_BYTES;
        }
    }

    @Override
    public void close()  {}
}
