/*
 * Rebuilds bulk requests that arrive as chunks sharing one ID, keeping one protobuf builder per ID
 * until the merged request list reaches the declared size. receive merges chunks, take hands out
 * and removes a finished request, and purge drops all partial ones.
 */
package net.nordarel.agent.poller;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.proto.Agent;

import org.apache.log4j.Logger;

class BulkRequestReassembler {

    private final Logger log;
    private final Map<Long, Agent.BulkRequest.Builder> buffer;

    BulkRequestReassembler() {
        log = LoggerFactory.getLogger(getClass().getName());
        buffer = new ConcurrentHashMap<>();
    }

    // Receive a BulkRequest chunk and merge it into the pending request with the same id
    synchronized void receive(Agent.BulkRequest request) {
        var id = request.getID();
        var br = buffer.computeIfAbsent(id, k -> Agent.BulkRequest.newBuilder());

        br.mergeFrom(request);
    }

    synchronized Optional<Agent.BulkRequest> take(long id) {
        var b = buffer.get(id);
        // Completion is judged by count alone: with size 3, chunks of 2 and 1 requests make it
        // ready. Because the entry is then removed, a second take of the same ID returns empty.
        if (b == null || b.getRequestCount() < b.getSize()) {
            return Optional.empty();
        }
        buffer.remove(id);
        return Optional.of(b.build());
    }

    /**
     * Reassembly buffer size report
     */
    String report() {
        return "BulkRequestReassembler buffer.size=" + buffer.size();
    }

    /**
     * Forget all incompletely assembled requests
     */
    synchronized void purge() {
        if (Utils.getDebugLevel() > 0) {
            log.info("bulk request reassembly buffer size=" + buffer.size());
        }
        buffer.clear();
    }
}
