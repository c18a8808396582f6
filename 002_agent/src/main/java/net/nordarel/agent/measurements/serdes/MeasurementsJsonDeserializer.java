/*
 * Kafka deserializer that turns a JSON object of measurements, in the shape
 * MeasurementsJsonSerializer writes, back into a Measurements instance. Each top-level field
 * becomes a BaseMeasurable named after the field, carrying its component text and a supplier that
 * rebuilds the value from the field's "type" and "value" entries whenever it is observed. Any
 * failure while parsing is logged and yields null.
 */
package net.nordarel.agent.measurements.serdes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

public class MeasurementsJsonDeserializer implements Deserializer<Measurements> {

    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    public MeasurementsJsonDeserializer() {
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {

    }

    @Override
    public Measurements deserialize(String topic, byte[] data) {
        try {
            JsonNode tree = mapper.readTree(data);
            if (tree == null) {
                return null;
            }
            // Json node fields have unpredicted order - need to sort them
            Map<String, JsonNode> map = new TreeMap<>();
            // Copying into a TreeMap orders fields by name, so {"b":...,"a":...} is added as a,
            // then b.
            Iterator<Map.Entry<String, JsonNode>> iter = tree.fields();
            while (iter.hasNext()) {
                Map.Entry<String, JsonNode> ent = iter.next();
                map.put(ent.getKey(), ent.getValue());
            }

            Measurements measurements = new Measurements("");
            for (String field : map.keySet()) {
                JsonNode node = map.get(field);
                // findValue searches the node and its descendants; a missing "component" yields
                // null, whose asText() throws and makes the whole call return null. The lambda
                // keeps the node, so getValue runs at each observation rather than here.
                measurements.add(new BaseMeasurable<>(field,
                        node.findValue("component").asText(), () -> getValue(node)));
            }
            return measurements;
        } catch (Exception e) {
            log.error("",e);
            return null;
        }
    }

    /**
     * Gets value of specific type from Json node
     */
    private Object getValue(JsonNode node) {
        JsonNode nodeValue = node.findValue("value");
        String type = node.findValue("type").asText();
        // Tags are the Class.getSimpleName() values the serializer writes; "Null" gives null, and
        // any other tag, for example "BigDecimal", comes back as text.
        switch (type) {
            case "Integer":
                return nodeValue.asInt();
            case "Long":
                return nodeValue.asLong();
            case "Double":
                return nodeValue.asDouble();
            case "Boolean":
                return nodeValue.asBoolean();
            case "Null":
                return null;
            case "String":
                return nodeValue.asText();
            default:
                return nodeValue.asText();
        }
    }

    @Override
    public void close() {

    }
}
