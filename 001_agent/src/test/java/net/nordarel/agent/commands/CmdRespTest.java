/*
 * Unit tests of the reply and command types: the fields of the error reply, and round trips of the
 * legacy forms through AgentSerializer and AgentDeserializer, checking that IDs, status, region,
 * text and SNMP variables survive.
 */
package net.nordarel.agent.commands;

import java.util.List;

import net.nordarel.agent.kafka.serdes.AgentSerializer;
import net.nordarel.agent.kafka.serdes.impl.AgentDeserializer;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.proto.Agent;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CmdRespTest {

    @Test
    void errorResponseIsACompleteErrorReply() {
        // ERROR status and the completed flag are what errorResponse adds over emptyResponse.
        Agent.CommandResponse r = CmdResp.errorResponse("uuid-1", 7, "bad address").build();
        assertEquals("uuid-1", r.getUUID());
        assertEquals(7, r.getID());
        assertEquals(Agent.CommandResponse.Status.ERROR, r.getStatus());
        assertEquals("bad address", r.getError());
        assertTrue(r.getCompleted());
    }

    @Test
    void legacyFormKeepsTextAndVariablesThroughJavaSerialization() {
        // Builds a TIMEOUT reply with one integer variable, then appends two text lines in order.
        Agent.CommandResponse.Builder b = CmdResp.emptyResponse("uuid-1", 9)
                .setStatus(Agent.CommandResponse.Status.TIMEOUT)
                .addResponse(AgentResponse.variableBindingToPB(new OID("1.3.6.1.2.1.1.7.0"), new Integer32(72)));
        CmdResp.appendTextLineResponseTo(b, "line 1");
        CmdResp.appendTextLineResponseTo(b, "line 2");

        // fromPB turns the reply into the legacy object before Java serialization, the form the
        // legacy topic carries.
        byte[] bytes = new AgentSerializer<CmdResp>().serialize("t", CmdResp.fromPB(b.build()));
        CmdResp back = (CmdResp) new AgentDeserializer().deserialize("t", bytes);

        assertEquals(9, back.getId());
        assertEquals(CmdResp.STATUS.TIMEOUT, back.getStatus());
        assertEquals(List.of("line 1", "line 2"), back.getText());
        assertEquals(new OID("1.3.6.1.2.1.1.7.0"), back.getResponse().get(0).getOid());
        // The value must decode back to an Integer32 equal to 72.
        assertEquals(new Integer32(72), back.getResponse().get(0).getVariable());
    }

    @Test
    void legacyCommandBecomesProtobufCommand() {
        AgentCommand c = new AgentCommand(5, "ping", List.of("198.51.100.10"));
        c.setExecuteOnRegion("east");
        // Serializes and reads back before toPB, so the region set after construction must survive
        // serialization too.
        AgentCommand back = (AgentCommand) new AgentDeserializer().deserialize("t",
                new AgentSerializer<AgentCommand>().serialize("t", c));
        Agent.Command pb = back.toPB();
        assertEquals(5, pb.getID());
        assertEquals("ping", pb.getCommand());
        assertEquals(List.of("198.51.100.10"), pb.getArgList());
        assertEquals("east", pb.getExecuteOnRegion());
    }
}
