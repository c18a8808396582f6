/*
 * Turns a MeasurementsSnapshot into JSON bytes for a Kafka producer, using a Jackson mapper shared
 * by all instances. A null snapshot becomes the JSON literal null, and any failure is logged and
 * rethrown as Kafka's SerializationException.
 */
package net.nordarel.agent.kafka.serdes;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.MeasurementsSnapshot;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

public class MeasurementsJsonSerializer implements Serializer<MeasurementsSnapshot> {

    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();
    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    /**
     * getFactory returns the shared mapper's own factory and configure changes it in place, so
     * every user of that mapper writes non-numeric doubles such as NaN as quoted strings.
     */
    private final JsonFactory jsonFactory = mapper.getFactory()
            .configure(JsonGenerator.Feature.QUOTE_NON_NUMERIC_NUMBERS, true);

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public byte[] serialize(String topic, MeasurementsSnapshot measurements) {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            JsonGenerator generator = jsonFactory.createGenerator(bas);

            // A null value is written as the four bytes of JSON null, not as an empty array.
            if (measurements == null) {
                generator.writeNull();
                generator.close();
                return bas.toByteArray();
            }
            generator.writeObject(measurements);
            generator.close();
            return bas.toByteArray();
        } catch (Throwable e) {
            log.error("", e);
            throw new SerializationException("Can not serialize measurements", e);
        }
    }

    @Override
    public void close() {

    }
}
