package net.nordarel.agent.snmp.query_manager.impl;

import java.io.IOException;
import java.net.InetAddress;

import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query.WalkQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/**
 * SNMP query manager is a wrapper for SNMP client that supports batching of
 * multiple OIDs into a single SNMP GET (or walk) request.
 */
public class RealSnmpQueryManager implements SnmpQueryManager {
	private final Logger log;

	protected Snmp snmp = null;

	private int maxRepetitions = WalkQuery.WALK_MAX_REPETITIONS;
	private WrappedUdpTransportMapping transport = null;

	public RealSnmpQueryManager() {
		// Route SNMP4J logging through log4j
		System.setProperty("snmp4j.LogFactory", "org.snmp4j.log.Log4jLogFactory");
		log = LoggerFactory.getLogger(getClass().getName());
	}

	@Override
	public Snmp getSnmp() {
		return snmp;
	}

	@Override
	public int getMaxRepetitions() {
		return maxRepetitions;
	}

	@Override
	public void setMaxRepetitions(int maxRepetitions) {
		this.maxRepetitions = maxRepetitions;
	}

	@Override
	public void start() throws IOException {
		// Registers the USM in the process-wide SecurityModels singleton, so v3 targets work for
		// every Snmp instance.
		USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
		SecurityModels.getInstance().addSecurityModel(usm);
		// Wildcard address with port 0 means listening on all interfaces from an ephemeral port.
		InetAddress addr = InetAddress.getByAddress(new byte[] { 0, 0, 0, 0 });
		transport = new WrappedUdpTransportMapping(new UdpAddress(addr, 0));
		// Requests 25 * 1024 * 1024 = 26,214,400 bytes so bursts of replies are not dropped; the
		// log below shows the value the transport reports.
		transport.setReceiveBufferSize(25 * 1024 * 1024);

		int receiveBufferSize = transport.getReceiveBufferSize();
		int maxInboundMessageSize = transport.getMaxInboundMessageSize();
		int socketTimeout = transport.getSocketTimeout();

		log.info("Starting SNMP query manager and transport: " +
				(" receiveBufferSize=" + receiveBufferSize) +
				(" maxInboundMessageSize=" + maxInboundMessageSize) +
				(" socketTimeout=" + socketTimeout));

		// Snmp attaches itself to the transport as message listener, so it is created before
		// listen() starts delivering packets.
		snmp = new Snmp(transport);
		transport.listen();
	}

	@Override
	public void shutdown() {
		// One try covers both closes, so an exception from snmp.close() skips transport.close()
		// and is only logged.
		try {
			log.info("Closing SNMP query manager and transport");
			if (snmp != null) {
				snmp.close();
			}
			if (transport != null) {
				transport.close();
			}
		} catch (Exception e) {
			log.error("Exception while trying to close UDP transport: ", e);
		}
	}

	/**
	 * Send either SNMP GET or WALK query to the target device.
	 *
	 * @param target v1/v2 community target or v3 user target
	 * @param q  list of OIDs to request from the target
	 * @param callback async completion callback
	 */
	@Override
	public void run(PollingConfiguration pc, Target target, Query q, SnmpResponseListener callback) {
		// Count this toward the completion of the submit.
		callback.incrementPending();

		switch (q.type) {
			case PDU.GET:
				submitGetQuery(pc, target, q, callback);
				break;
			case WALK:
				submitWalkQuery(pc, target, q, callback);
				break;
			default:
				throw new RuntimeException("Unsupported SNMP query type " + q.type);
		}
	}

	private void submitGetQuery(PollingConfiguration pc, Target target, Query q, SnmpResponseListener callback) {
		GetQuery query = (GetQuery) q;

		PDU pdu = makePdu(pc, target);
		for (OID oid : query.getOids())
			pdu.add(new VariableBinding(oid));
		pdu.setType(PDU.GET);

		actuallySend(pc, target, query, pdu, callback);
	}

	private void submitWalkQuery(PollingConfiguration pc, Target target, Query q, SnmpResponseListener callback) {
		WalkQuery query = (WalkQuery) q;
		// The manager-wide setting overwrites whatever the query held, so a value set on the
		// WalkQuery itself is not sent.
		query.setMaxRepetitions(maxRepetitions);

		PDU pdu = makePdu(pc, target);
		// Continue the walk from the last received OID, if any
		if (query.type == WALK && query.lastOid != query.requestOid)
			pdu.add(new VariableBinding(query.lastOid));
		else
			pdu.add(new VariableBinding(query.requestOid));

		pdu.setType(PDU.GETBULK);
		// This is how many successive OIDs the agent may return per GETBULK reply; the default is
		// 10.
		pdu.setMaxRepetitions(query.maxRepetitions);

		actuallySend(pc, target, query, pdu, callback);
	}

	private void actuallySend(PollingConfiguration pc, Target target, Query query, PDU pdu, SnmpResponseListener callback) {
		if (target == null)
			return;

		// If community string is empty, simulate SNMP
		if (target instanceof CommunityTarget) {
			CommunityTarget communityTarget = (CommunityTarget) target;
			// makePdu has already written the community from pc, so it is empty only when both the
			// password and the context are empty.
			if (communityTarget.getCommunity().length() == 0) {
				simulate(pc, target, query, pdu, callback);
				return;
			}
		}

		try {
			SnmpQueryStub stub = new SnmpQueryStub(target, query, this);
			// Taken just before send; MonitorSnmpQueryCallback subtracts it from System.nanoTime()
			// to get the round-trip time.
			stub.setQuerySentTimeNs(System.nanoTime());
			snmp.send(pdu, target, stub, callback);
		} catch (IOException e) {
			log.error(target.getAddress() + " " + e.getMessage());
			// Report the failure as a reply without response, so the callback completes the query.
			callback.onResponse(new ResponseEvent(snmp, target.getAddress(), pdu, null, new SnmpQueryStub(target, query, this), e));
		}
	}

	/**
	 * Sends nothing. The fake response is a new PDU with no bindings, and allMatch on an empty
	 * stream is true, so listeners count it as a timeout.
	 */
	private void simulate(PollingConfiguration pc, Target target, Query query, PDU pdu, SnmpResponseListener callback) {
		SnmpQueryStub stub = new SnmpQueryStub(target, query, this);
		PDU response = makePdu(pc, target);
		ResponseEvent responseEvent = new ResponseEvent(snmp, target.getAddress(), pdu, response, stub);
		callback.onResponse(responseEvent);
	}

	// Create PDU with proper context name and VLAN index
	private PDU makePdu(PollingConfiguration pc, Target target) {
		if (target instanceof CommunityTarget) {
			CommunityTarget communityTarget = (CommunityTarget) target;
			// Add VLAN index to the community for v1/v2 SNMP
			if (!pc.getContext().isEmpty())
				communityTarget.setCommunity(new OctetString(pc.getPassword() + "@" + pc.getContext()));
			else
				communityTarget.setCommunity(new OctetString(pc.getPassword()));
			return new PDU();
		}
		else if (target instanceof UserTarget) {
			ScopedPDU pdu = new ScopedPDU();
			// Set context name for V3 SNMP
			if (!pc.getContext().isEmpty())
				pdu.setContextName(new OctetString(pc.getContext()));
			return pdu;
		}
		else
			throw new IllegalArgumentException("Call to makePdu() with unknown SNMP target: " + target.getClass().getName());
	}
}
