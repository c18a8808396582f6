/*
 * Gathers parts of a bulk request that arrive separately, merging them under the request id. A
 * request counts as complete once the collected inner requests equal its declared size. Callers
 * check isRequestReady, then take removes and returns the merged request.
 */
package net.nordarel.agent.poller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.poller.requests.BulkRequest;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

class BulkRequestReassembler {
	private final Logger log;
	private final Map<Long, BulkRequest> buffer = new ConcurrentHashMap<>();

	BulkRequestReassembler() {
		log = LoggerFactory.getLogger(getClass().getName());
	}

	synchronized void receive(BulkRequest request) {
		// Each part is passed to copyFrom on the buffered request, and its inner requests are
		// appended. The synchronized method keeps parts sharing an id from interleaving.
		BulkRequest br = buffer.computeIfAbsent(request.getId(), k -> new BulkRequest());
		br.copyFrom(request);
		br.getRequests().addAll(request.getRequests());
	}

	@Nullable BulkRequest take(long id) {
		return buffer.remove(id);
	}

	boolean isRequestReady(long requestId) {
		BulkRequest br = buffer.get(requestId);
		if (br == null) return false;
		// Ready only on exact equality; for example, a size of 5 needs exactly 5 collected.
		return br.getRequests().size() == br.getSize();
	}

	String report() {
		return "BulkRequestReassembler buffer.size=" + buffer.size();
	}

	synchronized void purge() {
		if (Utils.getDebugLevel() > 0)
			log.info("bulk request reassembly buffer size=" + buffer.size());
		buffer.clear();
	}
}
