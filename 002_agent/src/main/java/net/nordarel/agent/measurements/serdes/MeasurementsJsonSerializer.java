/*
 * Kafka serializer that writes a Measurements as one JSON object keyed by measurable name, each
 * entry holding the component, the simple class name of the observed value as "type", and the
 * value itself. Each instance reuses one byte buffer and one generator; serialize() locks on the
 * buffer, resets it, writes and copies the bytes out. A failed write replaces the generator so the
 * next call starts with a new one.
 */
package net.nordarel.agent.measurements.serdes;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.measurable.Measurable;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

public class MeasurementsJsonSerializer implements Serializer<Measurements> {

    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();
    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Target of the generator and also the lock that keeps concurrent serialize() calls from
     * interleaving.
     */
    private final ByteArrayOutputStream bas;
    private JsonGenerator generator = null;

    public MeasurementsJsonSerializer() {
        bas = new ByteArrayOutputStream();
        createGenerator();
    }

    /** Leaves the current generator in place when a new one cannot be created. */
    private void createGenerator() {
        try {
            this.generator = mapper.getFactory().createGenerator(bas);
            // NaN and infinite doubles are written as quoted strings, as JSON has no literal for
            // them.
            generator.configure(JsonGenerator.Feature.QUOTE_NON_NUMERIC_NUMBERS, true);
        } catch (IOException e) {
            log.error(e);
        }
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {

    }

    @Override
    public byte[] serialize(String topic, Measurements measurements) {
        synchronized (bas) {
            try {
                // Null only when the constructor could not create a generator; then every call
                // returns empty bytes.
                if(generator == null) {
                    return EMPTY_BYTES;
                }
                // Drops the previous call's bytes; the generator keeps writing into this same
                // buffer.
                bas.reset();
                if (measurements == null) {
                    // A null Measurements serializes to the JSON literal null.
                    generator.writeNull();
                    generator.flush();
                    bas.flush();
                    return bas.toByteArray();
                }

                generator.writeStartObject();

                for (Measurable measurable : measurements.getData().values()) {
                    generator.writeFieldName(measurable.name());
                    generator.writeStartObject();
                    generator.writeStringField("component", measurable.component());
                    // observe() is called once, so type and value come from the same observation;
                    // an Integer 7 gives "type":"Integer","value":7.
                    Object value = measurable.observe();
                    generator.writeStringField("type", value != null ? value.getClass().getSimpleName() : "Null");
                    generator.writeObjectField("value", value);
                    generator.writeEndObject();
                }
                generator.writeEndObject();
                generator.flush();
                bas.flush();

                if (Utils.getDebugLevel() > 0) {
                    log.info("Serialized Measurements:");
                    log.info("\n" + new String(bas.toByteArray()) + "\n");
                }
                // toByteArray returns a copy, so the result is not changed by the next reset.
                return bas.toByteArray();
            } catch (Throwable e) {
                log.error("",e);
                // The generator may be left inside the unfinished object, so the next call gets a
                // fresh one.
                createGenerator();
                return EMPTY_BYTES;
            }
        }
    }

    @Override
    public void close() {

    }
}
