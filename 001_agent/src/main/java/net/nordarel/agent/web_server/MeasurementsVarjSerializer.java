/*
 * Serializes a Measurements object into compact JSON bytes. It takes a snapshot and loads it. Each
 * snapshot key, in sorted order, becomes an array field holding one object per measurement, with
 * component, type and value. A null input becomes the JSON literal null. If the generator cannot
 * be created, or anything is thrown while writing, the result is an empty array. It implements the
 * Kafka Serializer interface, but configure and close do nothing. VarjServlet uses it to build the
 * /varj response body.
 */
package net.nordarel.agent.web_server;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.MeasurementsSnapshot;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

public class MeasurementsVarjSerializer implements Serializer<Measurements> {
    /**
     * Shared by every instance and call; each call builds its own generator from this mapper's
     * factory, so no generator state is shared.
     */
    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();
    private static final byte[] EMPTY_BYTES = new byte[0];

    private final Logger log;

    MeasurementsVarjSerializer() {
        log = LoggerFactory.getLogger(getClass().getName());
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {}

    @Override
    public byte[] serialize(String topic, Measurements measurements) {
        JsonGenerator generator;
        ByteArrayOutputStream bas = new ByteArrayOutputStream(); // do not close it!
        try {
            generator = mapper.getFactory().createGenerator(bas);
            // Makes the generator quote NaN and infinite numbers, so values such as a NaN
            // measurement still give valid JSON text.
            generator.configure(JsonGenerator.Feature.QUOTE_NON_NUMERIC_NUMBERS, true);
        } catch(IOException e) {
            log.error(e);
            return EMPTY_BYTES;
        }
        try {
            bas.reset();
            if (measurements == null) {
                generator.writeNull();
                // The generator buffers its output, so it must be flushed before toByteArray, or
                // the returned bytes could be missing the null.
                generator.flush();
                bas.flush();
                return bas.toByteArray();
            }
            // All keys and values below are read through this snapshot after load() has run, not
            // from measurements directly.
            MeasurementsSnapshot snapshot = new MeasurementsSnapshot(measurements);
            snapshot.load();

            generator.writeStartObject();
            // Sorting keeps the field order the same from one request to the next. For example,
            // keys "b" and "a" give {"a":[...],"b":[...]}.
            snapshot.keys().stream().sorted().forEach(key -> {
                // An IOException inside one key is logged here and the loop goes on with the next
                // key, so a single bad entry does not stop the whole body.
                try {
                    generator.writeArrayFieldStart(key);
                    snapshot.stream(key).forEach(ms -> {
                        try {
                            generator.writeStartObject();
                            generator.writeStringField("component", ms.getComponent());
                            generator.writeObjectField("type",      ms.getType());
                            generator.writeObjectField("value",     ms.getValue());
                            generator.writeEndObject();
                        } catch (IOException e) {
                            log.error(e);
                        }
                    });
                    generator.writeEndArray();
                } catch (IOException e) {
                    log.error(e);
                }
            });
            generator.writeEndObject();
            generator.flush();

            bas.flush();
            return bas.toByteArray();
        } catch(Throwable e) {
            log.error("", e);
            return EMPTY_BYTES;
        }
    }

    @Override
    public void close()  {}
}
