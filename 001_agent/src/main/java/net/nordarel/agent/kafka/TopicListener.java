/*
 * Receives agent requests for one region from two Kafka topics, one with legacy serialized objects
 * and one with protobuf ".pb" messages. Each request is dispatched by type to one of four
 * listeners, and legacy objects are converted to protobuf first. Offsets are acknowledged before
 * processing. Counters and the last message time are kept for monitoring. A stream error asks
 * autorestart to restart the agent. Listeners are registered through the setters; the protobuf
 * path calls them without a null check, so they must be set before messages arrive.
 */
package net.nordarel.agent.kafka;

import java.io.Serializable;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentQuery;
import net.nordarel.agent.kafka.serdes.impl.AgentDeserializer;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.StartToPoll;
import net.nordarel.agent.watchdog.AutoRestart;
import net.nordarel.proto.Agent;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.apache.log4j.Logger;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.kafka.receiver.ReceiverRecord;

public class TopicListener {
	private final Logger log;
	private final AutoRestart autorestart;
	/**
	 * Receives the produce-protobuf flag carried by legacy StartToPoll requests.
	 */
	private final Consumer<Boolean> setProtoBufProduction;
	private final AtomicBoolean stop = new AtomicBoolean(false);
	private Consumer<Agent.StartToPoll> startPollingListener;
	private Consumer<Agent.BulkRequest> bulkQueriesTableListener;
	private Consumer<Agent.Command> remoteCommandListener;
	private Consumer<Agent.Query> remoteQueryListener;
	/**
	 * LongAdder because increments happen on receiver threads while getters may read from others.
	 */
	private final LongAdder incomingMsgCounter               = new LongAdder();
	private final LongAdder incomingNullMsgCounter           = new LongAdder();
	private final LongAdder startPollingMsgCounter           = new LongAdder();
	private final LongAdder bulkQueryMsgCounter              = new LongAdder();
	private final LongAdder remoteCommandMsgCounter          = new LongAdder();
	private final LongAdder remoteQueryMsgCounter            = new LongAdder();
	/**
	 * Starts at construction time and is reset on each dispatched message from either topic.
	 */
	private Instant lastMessageTime;
	private final Flux<ReceiverRecord<Long, Serializable>> kafkaFlux;
	private final Flux<ReceiverRecord<Long, Agent.Service>> kafkaPBFlux;
	private Disposable kafkaSubscription;
	private Disposable kafkaPBSubscription;

	public TopicListener(String areaName, String region, ConsumerFactory consumerFactory, AutoRestart autorestart,
						 Consumer<Boolean> setProtoBufProduction) {
		this.autorestart = autorestart;
		this.setProtoBufProduction = setProtoBufProduction;
		lastMessageTime = Instant.now();
		log = LoggerFactory.getLogger(getClass().getName());
		// Topic name comes from the area and the region-specific agent topic.
		String topic = net.nordarel.agent.common.Utils.topic(areaName,
				AgentTopics.topicAgent.replace("{region}", region), region);
		// Both streams share one consumer group, e.g. region "eu" gives "agent-eu".
		String groupId = "agent-" + region;
		kafkaFlux =
				consumerFactory.makeReactive(groupId, topic, LongDeserializer.class, AgentDeserializer.class);

		String pbTopic = topic + ".pb";
		kafkaPBFlux =
				consumerFactory.makeProtoBufReactive(groupId, pbTopic, LongDeserializer.class, Agent.Service.class);
	}

	public void start() {
		// Acknowledging first marks a record consumed even if processing then throws; the commit
		// follows within a second.
		kafkaSubscription = kafkaFlux
				.doOnNext(rr -> rr.receiverOffset().acknowledge())
				.doOnNext(rr -> incomingMsgCounter.increment())
				// a value that could not be deserialized is null: counted and skipped, as map takes no null
				.doOnNext(rr -> { if (rr.value() == null) incomingNullMsgCounter.increment(); })
				.filter(rr -> rr.value() != null)
				.map(ConsumerRecord::value)
				.subscribe(this::process, e -> {
					// An error ends this subscription, so no further legacy messages are read
					// until the restart.
					log.error("ERROR: [1] ", e);
					autorestart.accept("TopicListener: " + e.getMessage());
				});

		// This stream has no null filter. A null value makes map signal an error, which ends the
		// subscription and reaches the handler below.
		kafkaPBSubscription = kafkaPBFlux
				.doOnNext(rr -> rr.receiverOffset().acknowledge())
				.doOnNext(rr -> incomingMsgCounter.increment())
				.map(ConsumerRecord::value)
				.subscribe(this::process, e -> {
					log.error("ERROR: [2] ", e);
					autorestart.accept("TopicListener: " + e.getMessage());
				});
	}

	public long getIncomingMsgCounter() {
		return incomingMsgCounter.longValue();
	}

	public long getIncomingNullMsgCounter() {
		return incomingNullMsgCounter.longValue();
	}

	public long getBulkQueryMsgCounter() {
		return bulkQueryMsgCounter.longValue();
	}

	public long getRemoteCommandMsgCounter() {
		return remoteCommandMsgCounter.longValue();
	}

	public long getRemoteQueryMsgCounter() {
		return remoteQueryMsgCounter.longValue();
	}

	public Instant getLastMessageTime() {
		return lastMessageTime;
	}


	/**
	 * Dispatches on the protobuf oneof case. An unset or unknown case only updates the timestamp.
	 * A missing listener throws here, which ends the protobuf subscription.
	 */
	private void process(Agent.Service service) {
		lastMessageTime = Instant.now();

		switch (service.getApiCase()) {
			case QUERY: {
				remoteQueryMsgCounter.increment();
				remoteQueryListener.accept(service.getQuery());
			}
			break;
			case COMMAND: {
				remoteCommandMsgCounter.increment();
				remoteCommandListener.accept(service.getCommand());
			}
			break;
			case BULK_REQUEST: {
				bulkQueryMsgCounter.increment();
				bulkQueriesTableListener.accept(service.getBulkRequest());
			}
			break;
			case START_TO_POLL: {
				startPollingMsgCounter.increment();
				startPollingListener.accept(service.getStartToPoll());
			}
			break;
			default:
		}
	}

	/**
	 * Matches exact classes with equals, so subclasses are not dispatched and other types are
	 * silently ignored. Counters rise even when no listener is registered.
	 */
	private void process(Serializable value) {
		lastMessageTime = Instant.now();
		Class<? extends Serializable> aClass = value.getClass();
		if (aClass.equals(StartToPoll.class)) {
			startPollingMsgCounter.increment();
			if (startPollingListener != null) {
				StartToPoll stp = (StartToPoll) value;
				// The flag is passed on before the polling listener sees the request.
				setProtoBufProduction.accept(stp.isProduceProtoBuf());
				startPollingListener.accept(stp.toPB());
			} else {
				log.error("StartPolling records listener not registered");
			}
		} else if (aClass.equals(BulkRequest.class)) {
			bulkQueryMsgCounter.increment();
			if (bulkQueriesTableListener != null) {
				bulkQueriesTableListener.accept(((BulkRequest)value).toPB());
			} else {
				log.error("BulkRequest records listener not registered");
			}
		} else if (aClass.equals(AgentCommand.class)) {
			remoteCommandMsgCounter.increment();
			if (remoteCommandListener != null) {
				remoteCommandListener.accept(((AgentCommand)value).toPB());
			} else {
				log.error("Remote command listener not registered");
			}
		} else if (aClass.equals(AgentQuery.class)) {
			remoteQueryMsgCounter.increment();
			if (remoteQueryListener != null) {
				remoteQueryListener.accept(((AgentQuery)value).toPB());
			} else {
				log.error("Remote query listener not registered");
			}
		}
	}

	/**
	 * start() must have run first, since it assigns both subscriptions.
	 */
	public void shutdown() {
		stop.set(true);
		kafkaSubscription.dispose();
		kafkaPBSubscription.dispose();
	}

	/**
	 * Each setter replaces any earlier listener; the same listener serves both topics.
	 */
	public void setBulkQueriesTableListener(Consumer<Agent.BulkRequest> listener) {
		bulkQueriesTableListener = listener;
	}

	public void setStartPollingListener(Consumer<Agent.StartToPoll> startPollingListener) {
		this.startPollingListener = startPollingListener;
	}

	public void setRemoteQueryListener(Consumer<Agent.Query> listener) {
		remoteQueryListener = listener;
	}

	public void setRemoteCommandListener(Consumer<Agent.Command> listener) {
		remoteCommandListener = listener;
	}

	/**
	 * Returns a fixed status text.
	 */
	public String report() {
		return "remote command/query executor: is currently disabled in favor of a lower layer of executor TODO(morgan)";
	}
}
