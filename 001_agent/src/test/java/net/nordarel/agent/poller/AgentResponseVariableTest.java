/*
 * Checks AgentResponse.variableToPB and variableFromPB against each other for every SNMP4J
 * variable type the agent handles, including unsigned values at the edge of their range and the
 * four Null forms. It then checks the decoding of forms that only arrive over the wire, and the
 * errors for types and messages that are not handled.
 */
package net.nordarel.agent.poller;

import com.google.protobuf.ByteString;

import java.util.List;

import net.nordarel.agent.snmp.DoubleVariable;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.proto.SNMP;

import org.apache.kafka.common.errors.SerializationException;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariantVariable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AgentResponseVariableTest {

    @Test
    void everyHandledSnmpTypeSurvivesTheProtobufRoundTripAndOthersAreRefused() {
        // 4294967295 and 2147483648 sit at the top and middle of the 32-bit unsigned range, and
        // Counter64(-1) is the all-ones 64-bit pattern, so a lost sign or width would change the
        // value.
        List<Variable> values = List.of(
                new Counter32(7), new Counter32(4_294_967_295L), new Counter32(2_147_483_648L),
                new Counter64(-1L), new Counter64(5),
                new Gauge32(3_000_000_000L), new Integer32(-42), new TimeTicks(4_000_000_000L),
                new UnsignedInteger32(3_000_000_000L), new IpAddress("198.51.100.10"),
                new OctetString("eth0"), new Opaque(new byte[] {1, 2, 3}),
                new OID("1.3.6.1.4.1.8072.3.2.10"), new DoubleVariable(2.5), new DoubleVariable(Double.NaN),
                Null.instance, Null.endOfMibView, Null.noSuchObject, Null.noSuchInstance);
        for (Variable v : values) {
            // Each value is encoded and decoded again.
            Variable back = AgentResponse.variableFromPB(AgentResponse.variableToPB(v));
            // equals alone would not tell Opaque from OctetString, and compares Null by syntax
            assertEquals(v.getClass(), back.getClass(), v.toString());
            assertEquals(v, back, v.getClass().getSimpleName() + " " + v);
        }

        // forms only the wire has
        assertEquals(new OctetString("ab"), AgentResponse.variableFromPB(SNMP.Variable.newBuilder()
                .setHexString(ByteString.copyFromUtf8("ab")).build()));
        // A timeout field decodes to the shared SnmpQueryManager.timeout instance itself, so it
        // can be compared by identity.
        assertSame(SnmpQueryManager.timeout, AgentResponse.variableFromPB(SNMP.Variable.newBuilder()
                .setTimeout(SNMP.Variable.Timeout.getDefaultInstance()).build()));

        // a type the code does not list, an empty value and an unknown one are refused
        assertThrows(SerializationException.class,
                () -> AgentResponse.variableToPB(new VariantVariable(new Integer32(1))));
        // Encoding a VariantVariable throws Kafka's SerializationException. Decoding a message
        // with no value set, or one with the unknown field, throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> AgentResponse.variableFromPB(SNMP.Variable.getDefaultInstance()));
        assertThrows(IllegalArgumentException.class, () -> AgentResponse.variableFromPB(SNMP.Variable.newBuilder()
                .setUnknown(SNMP.Variable.Unknown.getDefaultInstance()).build()));
    }
}
