/*
 * Loads a Kafka topic of bulk requests, keyed by string, into a local key-value store and exposes
 * its contents as Java streams. init builds a table over the region's device-polling topic,
 * reports a derived group id as a measurement, starts the streams through the factory and
 * registers them with the streams monitor. init must run before either stream method, because
 * storeStreams is set only there. The full and ranged queries both read the materialized store and
 * pass their iterators to makeStream, which drops null values and closes the iterator once it is
 * drained.
 */
package net.nordarel.agent.poller.request_table.impl;

import com.google.common.collect.AbstractIterator;
import com.google.common.hash.Hashing;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.nordarel.agent.common.Constants;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaStreamsFactory;
import net.nordarel.agent.kafka.serdes.NsgAgentSerdes;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;
import net.nordarel.agent.poller.request_table.BulkRequestsTable;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.watchdog.KafkaStreamsMonitor;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.Consumed;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.KeyValueIterator;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BulkRequestsKTable implements BulkRequestsTable {

    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    private final String uuid;
    private final String areaName;
    private final String region;
    private final KafkaStreamsFactory streamsFactory;
    private final Measurements measurements;

    /**
     * Null until init runs; it is the handle used to query the materialized store.
     */
    private KafkaStreams storeStreams;

    public BulkRequestsKTable(
      String uuid,
      String areaName,
      String region,
      KafkaStreamsFactory streamsFactory,
      Measurements measurements
    ) {
        this.uuid = uuid;
        this.areaName = areaName;
        this.region = region;
        this.streamsFactory = streamsFactory;
        this.measurements = measurements;
    }

    @Override
    public void init() {

        StreamsBuilder builder = new StreamsBuilder();

        // The region comes from Utils.getMyRegion(), not from the region field.
        String topic = Utils.topic(areaName, "device-polling.{region}".replace("{region}", Utils.getMyRegion()));

        // The store name given here must match the one the stream methods query.
        builder.table(topic,
          Consumed
            .with(Serdes.String(), NsgAgentSerdes.serdeFrom(BulkRequest.class)),
          Materialized.as(Constants.BULK_REQUEST_TABLE_STORE));

        // The murmur3_32 hash of the topic bytes is deterministic, so the same topic always gives
        // the same id.
        String groupId = "agent-" + Hashing.murmur3_32().hashBytes(topic.getBytes());
        measurements.add(new BaseMeasurable<>("kafkaBulkRequestTableStoreAppId", "Kafka", () -> groupId));

        this.storeStreams = streamsFactory.connectToRegionBalancedStream(topic, builder);

        // Registered under the topic name, so the monitor can map a metrics client id back to this
        // topic.
        KafkaStreamsMonitor.getInstance().registerStream(topic, this.storeStreams);
    }

    @Override
    public Stream<BulkRequest> stream() {
        ReadOnlyKeyValueStore<String, BulkRequest> view = storeStreams.store(Constants.BULK_REQUEST_TABLE_STORE, QueryableStoreTypes.keyValueStore());
        // The iterator covers the whole store and is closed only when the returned stream reads to
        // its end.
        KeyValueIterator<String, BulkRequest> iter = view.all();
        return makeStream(iter);
    }

    @NotNull
    private Stream<BulkRequest> makeStream(KeyValueIterator<String, BulkRequest> iter) {
        // Skips null values and closes the store iterator once exhausted
        AbstractIterator<BulkRequest> briter = new AbstractIterator<BulkRequest>() {

            @Override
            protected BulkRequest computeNext() {
                // Entries with null values are skipped, so the stream may hold fewer items than
                // the store has keys.
                while (iter.hasNext()) {
                    KeyValue<String, BulkRequest> next = iter.next();
                    BulkRequest request = next.value;
                    if (request != null)
                        return request;
                }
                // The iterator is closed before endOfData, because AbstractIterator does not call
                // computeNext again after the end is signalled.
                iter.close();
                return endOfData();
            }

        };
        // 1024 is Spliterator.IMMUTABLE; no size is known, and the stream is sequential.
        Spliterator<BulkRequest> spliter = Spliterators.spliteratorUnknownSize(briter, 1024);
        return StreamSupport.stream(spliter, false);
    }

    @Override
    public Stream<BulkRequest> stream(String keyFrom, String keyUntil) {
        ReadOnlyKeyValueStore<String, BulkRequest> view = storeStreams.store(Constants.BULK_REQUEST_TABLE_STORE, QueryableStoreTypes.keyValueStore());
        // Both bounds are inclusive under the Kafka Streams store contract, and the result reaches
        // makeStream with the same null filtering and closing.
        KeyValueIterator<String, BulkRequest> iter = view.range(keyFrom, keyUntil);
        return makeStream(iter);
    }

}
