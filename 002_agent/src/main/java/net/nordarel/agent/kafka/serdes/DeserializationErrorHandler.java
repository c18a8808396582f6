/*
 * Logs each record deserialization failure with its stack trace under an empty message, and
 * ignores any settings passed to configure.
 */
package net.nordarel.agent.kafka.serdes;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.streams.errors.DeserializationExceptionHandler;
import org.apache.kafka.streams.processor.ProcessorContext;
import org.apache.log4j.Logger;

public class DeserializationErrorHandler implements DeserializationExceptionHandler {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    @Override
    public DeserializationHandlerResponse handle(ProcessorContext context, ConsumerRecord<byte[], byte[]> record, Exception exception) {
        // Only the exception is logged; neither the record nor the context appears in the output.
        log.error("", exception);
        return null;
    }

    @Override
    public void configure(Map<String, ?> configs) {}
}
