/*
 * Sends SNMP GET and walk queries over one UDP transport through SNMP4J and hands replies
 * asynchronously to a SnmpResponseListener. start must run before run, because it creates the Snmp
 * session and transport that sending uses; shutdown closes both. run picks the path from the
 * protobuf query type: a GET becomes a GET PDU with one binding per OID, and a walk becomes a
 * single-OID GETBULK PDU. makePdu chooses the PDU class from the target type and writes the
 * polling configuration's credentials and context into it. A community target whose community
 * comes out empty gets an empty reply built locally instead of a network request.
 */
package net.nordarel.agent.snmp.query_manager.impl;

import java.io.IOException;
import java.net.InetAddress;

import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query.WalkQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;
import net.nordarel.proto.SNMP;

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

public class RealSnmpQueryManager implements SnmpQueryManager
{
    private final Logger log;

    protected Snmp snmp = null;
    private WrappedUdpTransportMapping transport = null;

    public RealSnmpQueryManager()
    {
        // Set before the logger is created so that SNMP4J routes its own logging through Log4j.
        System.setProperty("snmp4j.LogFactory", "org.snmp4j.log.Log4jLogFactory");
        this.log = LoggerFactory.getLogger(getClass().getName());
    }

    public Snmp getSnmp()
    {
        return snmp;
    }

    public void start() throws IOException
    {
        // create a Crypto instance -- we will need this
        // for sending snmpV3 requests
        USM usm = new USM(SecurityProtocols.getInstance(),
            new OctetString(MPv3.createLocalEngineID()), 0);
        // The USM goes into the process-wide SecurityModels singleton, so it serves every Snmp
        // session in the JVM.
        SecurityModels.getInstance().addSecurityModel(usm);

        InetAddress addr = InetAddress.getByAddress(new byte[] { 0, 0, 0, 0 });
        transport = new WrappedUdpTransportMapping(new UdpAddress(addr, 0));

        // Asks for a 4 MiB receive buffer; the values read back below are logged so the settings
        // actually in effect are visible.
        transport.setReceiveBufferSize(0x400000); // 4M
        final int receiveBufferSize = transport.getReceiveBufferSize();
        final int maxInboundMessageSize = transport.getMaxInboundMessageSize();
        final int socketTimeout = transport.getSocketTimeout();
        log.info("Starting SNMP query manager and transport: "
            + " receiveBufferSize=" + receiveBufferSize
            + " maxInboundMessageSize=" + maxInboundMessageSize
            + " socketTimeout=" + socketTimeout);
        transport.reportSocketParameters();

        snmp = new Snmp(transport);
        // Listening starts only after the Snmp session is attached to the transport, so every
        // incoming reply has a dispatcher.
        transport.listen();
    }

    public void shutdown()
    {
        try
        {
            log.info("Closing SNMP query manager and transport");
            // The null checks let shutdown run even when start was never called or failed partway.
            if (snmp != null) {
                snmp.close();
            }
            if (transport != null) {
                transport.close();
            }
        } catch (Exception e)
        {
            log.error("Exception while trying to close UDP transport: ", e);
        }
    }

    public void run(PollingConfiguration pc, Target target, SNMP.Query q, int maxRepetitions, SnmpResponseListener callback)
    {
        // GET and WALK here are protobuf enum constants, and any other type throws instead of
        // being dropped.
        switch (q.getType())
        {
            case GET:
                submitGetQuery(pc, target, q, callback);
                break;
            case WALK:
                submitWalkQuery(pc, target, q, maxRepetitions, callback);
                break;
            default:
                throw new RuntimeException("Unsupported SNMP query type " + q.getType());
        }
    }

    void submitGetQuery(PollingConfiguration pc, Target target, SNMP.Query q, SnmpResponseListener callback)
    {
        // Prepare GET PDU
        PDU pdu = makePdu(pc, target);
        // Each OID becomes a binding with a Null value, so all OIDs go out in one request.
        for (String oidStr : q.getOIDList())
            pdu.add(new VariableBinding(new OID(oidStr)));

        pdu.setType(PDU.GET);

        actuallySend(pc, target, q, pdu, callback);
    }

    public void submitWalkQuery(PollingConfiguration pc, Target target, SNMP.Query query, int maxRepetitions,
      SnmpResponseListener callback)
    {
        // A walk has exactly one root, and zero or several OIDs are rejected before any PDU is
        // built.
        if (query.getOIDCount() != 1)
            throw new IllegalArgumentException("Walk queries only support one OID at this level");

        PDU pdu = makePdu(pc, target);
        pdu.add(new VariableBinding(new OID(query.getOID(0))));

        pdu.setType(PDU.GETBULK);
        // For example, a maxRepetitions of 0 or -1 gives 10, while 25 stays 25.
        pdu.setMaxRepetitions(maxRepetitions > 0 ? maxRepetitions : WalkQuery.WALK_MAX_REPETITIONS);

        actuallySend(pc, target, query, pdu, callback);
    }

    private void actuallySend(PollingConfiguration pc, Target target, SNMP.Query query, PDU pdu, SnmpResponseListener callback)
    {
        // A null target sends nothing and never calls the callback.
        if (target == null)
            return;

        if (target instanceof CommunityTarget)
        {
            CommunityTarget communityTarget = (CommunityTarget) target;

            // makePdu has already written the community, so an empty one here means both the
            // password and the context were empty.
            if (communityTarget.getCommunity().length() == 0)
            {
                simulate(pc, target, query, pdu, callback);
                return;
            }
        }

        // The stub goes in as the user handle of send, so the reply can be matched to its query,
        // target and configuration.
        SnmpQueryStub stub = new SnmpQueryStub(target, query,
            pc, pdu.getMaxRepetitions(), this);
        try
        {
            // Stamped right before send so that the recorded time leaves out PDU preparation.
            stub.setQuerySentTimeNs(System.nanoTime());

            snmp.send(pdu, target, stub, callback);

        } catch (IOException e)
        {
            // Send failures are logged and reach the callback as a reply without response PDU, as a
            // timeout does.
            log.error("SNMP Manager send: " + target.getAddress() + " " + e.getMessage());
            // The same stub is passed, so the listener finds the same user object it would get on
            // a normal reply.
            callback.onResponse(new ResponseEvent(snmp, target.getAddress(), pdu, null, stub, e));
        }

    }

    private void simulate(PollingConfiguration pc, Target target, SNMP.Query query, PDU pdu, SnmpResponseListener callback)
    {
        SnmpQueryStub stub = new SnmpQueryStub(target, query, pc,
            pdu.getMaxRepetitions(), this);

        // The reply has no bindings, and building it calls makePdu again, which rewrites the
        // target's community.
        PDU response = makePdu(pc, target);
        ResponseEvent responseEvent = new ResponseEvent(snmp, target.getAddress(), pdu, response, stub);

        callback.onResponse(responseEvent);
    }


    /**
     * For community targets this changes the target itself. For example, password "abc" with
     * context "ctx" gives community "abc@ctx", and an empty context gives just "abc".
     */
    public static PDU makePdu(PollingConfiguration pc, Target target)
    {
        if (target instanceof CommunityTarget)
        {
            CommunityTarget communityTarget = (CommunityTarget) target;
            if (!pc.getContext().isEmpty())
                communityTarget.setCommunity(new OctetString(pc.getPassword() + "@" + pc.getContext()));
            else
                communityTarget.setCommunity(new OctetString(pc.getPassword()));

            return new PDU();
        }

        if (target instanceof UserTarget)
        {
            // SNMPv3 user targets need a ScopedPDU; the context goes into the PDU's context name,
            // and the password is not used here.
            ScopedPDU pdu = new ScopedPDU();
            if (!pc.getContext().isEmpty())
                pdu.setContextName(new OctetString(pc.getContext()));

            return pdu;
        }

        throw new IllegalArgumentException("Call to makePdu() with unknown SNMP target: " + target.getClass().getName());
    }

}
