/*
 * Carries one device poll result as a mutable bean and converts it to and from the protobuf
 * Agent.Response message. The static helpers map each SNMP4J Variable kind onto one case of the
 * SNMP.Variable oneof and back. toPB and fromPB use those helpers on every entry of the values
 * map. Header fields (request id, agent, device, cycle number and timestamp) are copied one by
 * one, and the local Role enum is translated case by case to the protobuf role.
 */
package net.nordarel.agent.poller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.primitives.UnsignedInts;
import com.google.protobuf.ByteString;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import net.nordarel.agent.snmp.DoubleVariable;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.proto.Agent;
import net.nordarel.proto.SNMP;

import org.apache.kafka.common.errors.SerializationException;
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
import org.snmp4j.smi.VariableBinding;

/**
 * A response from a remote agent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentResponse implements Serializable {
    private static final long serialVersionUID = 42L;

    /**
     * Key whose presence in the values map marks a response as a refresh request;
     * isRefreshRequested checks only that the key exists, not what value it holds.
     */
    static final String REFRESH_BULK_REQUEST = "refresh";

    private long requestId;
    private long requestUpdatedAt;
    private String agent;
    private int devId;
    private int cycleNumber;
    private long cycleTimestamp;

    /* Kind of response message */
    public enum Role {
        SOC, EOC,   // start of cycle, end of cycle
        SUMMARY,
        DATA,
        ALLDONE
    }

    /**
     * A new instance is always DATA, and clear resets it to DATA; with no setter, only fromPB can
     * give a response any other role.
     */
    private Role role = Role.DATA;

    /**
     * Shortcut for variableToBuilder when no OID is wanted, so the message carries only the value
     * case.
     */
    public static SNMP.Variable variableToPB(Variable v) {
        return variableToBuilder(v).build();
    }

    /**
     * Branch order matters because SNMP4J types inherit from one another: Opaque is an
     * OctetString, and Counter32, Gauge32 and TimeTicks are UnsignedInteger32s. The more specific
     * classes are therefore tested first. The three special Null constants are matched by equality
     * before the generic Null test. Any other Variable type ends in SerializationException.
     */
    public static SNMP.Variable.Builder variableToBuilder(Variable v) {
        SNMP.Variable.Builder b = SNMP.Variable.newBuilder();
        if (v instanceof Counter32) {
            // toInt keeps only the low 32 bits, so a counter of 4294967295 goes out as -1;
            // variableFromPB widens it back with UnsignedInts.toLong.
            b.setCounter(v.toInt());
        } else
        if (v instanceof Integer32) {
            b.setInt(v.toInt());
        } else
        if (v instanceof DoubleVariable) {
            b.setDouble(((DoubleVariable) v).asDouble());
        } else
        if (v instanceof IpAddress) {
            b.setIpAddress(ByteString.copyFrom(((IpAddress) v).toByteArray()));
        } else
        if (v instanceof Opaque) {
            b.setOpaque(ByteString.copyFrom(((Opaque) v).getValue()));
        } else
        if (v instanceof OctetString) {
            b.setOctetString(ByteString.copyFrom(((OctetString) v).getValue()));
        } else
        if (v instanceof Counter64) {
            b.setCounter64(v.toLong());
        } else
        if (v instanceof Gauge32) {
            // Same unsigned-to-int narrowing as the counter branch; the GAUGE case of
            // variableFromPB restores the unsigned value.
            b.setGauge(v.toInt());
        } else
        if (v instanceof TimeTicks) {
            b.setTimeTick(v.toLong());
        } else
        if (v instanceof UnsignedInteger32) {
            b.setUnsigned(v.toInt());
        } else
        if (v instanceof OID) {
            // OIDs travel in their dotted text form and are parsed back by the OID(String)
            // constructor.
            b.setOIDValue(v.toString());
        } else if (v.equals(Null.endOfMibView)) {
            b.setEndOfMIBView(SNMP.Variable.EndOfMIBView.getDefaultInstance());
        } else if (v.equals(Null.noSuchInstance)) {
            b.setNoSuchInstance(SNMP.Variable.NoSuchInstance.getDefaultInstance());
        } else if (v.equals(Null.noSuchObject)) {
            b.setNoSuchObject(SNMP.Variable.NoSuchObject.getDefaultInstance());
        }
        else
        if (v instanceof Null) {
            b.setNull(SNMP.Variable.Null.getDefaultInstance());
        }
        else {
            throw new SerializationException("Unserializable SNMP variable");
        }
        return b;
    }

    /**
     * Converts a {@link VariableBinding} to a protobuf {@link SNMP.Variable}.
     *
     * @param vb SNMP VariableBinding to convert (OID+Variable(value))
     * @return SNMP variable protobuf serialized variable
     */
    public static SNMP.Variable variableBindingToPB(VariableBinding vb) {
        return variableBindingToPB(vb.getOid(), vb.getVariable());
    }

    /**
     * Converts a variable binding to a protobuf {@link SNMP.Variable}.
     *
     * @param oid SNMP Object ID
     * @param v   SNMP variable (value)
     * @return SNMP variable protobuf serialized variable
     */
    public static SNMP.Variable variableBindingToPB(OID oid, Variable v) {
        // The OID is attached as text beside the value, so a single message holds the whole
        // binding.
        return variableToBuilder(v)
            .setOID(oid.toString())
            .build();
    }

    /**
     * Convert an SNMP variable from a {@link SNMP.Variable} protobuf message to a native {@link Variable}.
     *
     * @param v SNMP variable represented as protobuf {@link SNMP.Variable}
     * @return native SNMP variable
     */
    public static Variable variableFromPB(SNMP.Variable v) {
        // Most cases build a fresh SNMP4J object. TIMEOUT, END_OF_MIB_VIEW, NO_SUCH_INSTANCE,
        // NO_SUCH_OBJECT and NULL return shared constants instead, which variableToBuilder can
        // then match by equals.
        switch (v.getValueCase()) {
            case COUNTER:
                // The protobuf field holds the counter as a signed int; UnsignedInts.toLong reads
                // it as unsigned, so -1 becomes 4294967295 before the Counter32 is built.
                return new Counter32(UnsignedInts.toLong(v.getCounter()));
            case COUNTER64:
                return new Counter64(v.getCounter64());
            case GAUGE:
                return new Gauge32(UnsignedInts.toLong(v.getGauge()));
            case INT:
                return new Integer32(v.getInt());
            case DOUBLE:
                return new DoubleVariable(v.getDouble());
            case OCTET_STRING:
                return new OctetString(v.getOctetString().toByteArray());
            // HEX_STRING and OCTET_STRING both decode to a plain OctetString, so the two cannot be
            // told apart afterwards. variableToBuilder has no branch that sets HEX_STRING or
            // TIMEOUT.
            case HEX_STRING:
                return new OctetString(v.getHexString().toByteArray());
            case TIME_TICK:
                return new TimeTicks(v.getTimeTick());
            case IP_ADDRESS:
                return new IpAddress(v.getIpAddress().toByteArray());
            case OPAQUE:
                return new Opaque(v.getOpaque().toByteArray());
            case UNSIGNED:
                return new UnsignedInteger32(v.getUnsigned());
            case OID_VALUE:
                return new OID(v.getOIDValue());
            case TIMEOUT:
                return SnmpQueryManager.timeout;
            case END_OF_MIB_VIEW:
                return Null.endOfMibView;
            case NO_SUCH_INSTANCE:
                return Null.noSuchInstance;
            case NO_SUCH_OBJECT:
                return Null.noSuchObject;
            case NULL:
                return Null.instance;
            case UNKNOWN:
                throw new IllegalArgumentException("Cannot convert unknown variable");
            case VALUE_NOT_SET:
                throw new IllegalArgumentException("Cannot convert empty variable");
        }
        // Reached for any value case the switch above does not list.
        throw new IllegalArgumentException("Unserializable SNMP variable " + v);
    }

    /**
     * Copies the header fields into a new message. agent must be non-null here, because protobuf
     * string setters throw NullPointerException on null.
     */
    public Agent.Response toPB() {
        var ar = Agent.Response.newBuilder()
                .setRequestID(requestId)
                .setRequestUpdatedAt(requestUpdatedAt)
                .setDeviceID(devId)
                .setCycleNumber(cycleNumber)
                .setCycleTimestamp(cycleTimestamp)
                .setAgent(agent)
                ;
        switch (role) {
            case DATA:
                ar.setRole(Agent.Response.Role.DATA);
                break;
            case SOC:
                ar.setRole(Agent.Response.Role.SOC);
                break;
            case EOC:
                ar.setRole(Agent.Response.Role.EOC);
                break;
            case SUMMARY:
                ar.setRole(Agent.Response.Role.SUMMARY);
                break;
            case ALLDONE:
                ar.setRole(Agent.Response.Role.ALLDONE);
                break;
        }
        // Each value goes out under its triplet key with no OID inside the SNMP.Variable, wrapped
        // alone in a one-element SNMP.Variables list, which is the shape fromPB accepts.
        values.forEach((k, v) -> ar.putValues(k, SNMP.Variables.newBuilder().addVariables(variableToPB(v)).build()));
        return ar.build();
    }

    /**
     * An UNRECOGNIZED role, which protobuf yields for enum numbers this code does not know, is
     * rejected before any field is copied.
     */
    public static AgentResponse fromPB(Agent.Response pb) {
        var ar = new AgentResponse();
        switch (pb.getRole()) {
            case SOC:
                ar.role = Role.SOC;
                break;
            case EOC:
                ar.role = Role.EOC;
                break;
            case DATA:
                ar.role = Role.DATA;
                break;
            case SUMMARY:
                ar.role = Role.SUMMARY;
                break;
            case ALLDONE:
                ar.role = Role.ALLDONE;
                break;
            case UNRECOGNIZED:
            default:
                throw new IllegalArgumentException("AgentResponse cannot convert to protobuf");
        }

        ar.cycleNumber = pb.getCycleNumber();
        ar.cycleTimestamp = pb.getCycleTimestamp();
        ar.agent = pb.getAgent();
        ar.devId = pb.getDeviceID();
        ar.requestId = pb.getRequestID();
        ar.requestUpdatedAt = pb.getRequestUpdatedAt();
        // Entries with an empty variable list are dropped, and a single variable is decoded with
        // variableFromPB. More than one is rejected because the bean holds only one Variable per
        // key.
        pb.getValuesMap().forEach((triplet, variables) -> {
            var n = variables.getVariablesCount();
            if (n > 1) {
                throw new SerializationException("Cannot serialize SNMP multimap to AgentResponse");
            } else if (n == 1) {
                ar.values.put(triplet, AgentResponse.variableFromPB(variables.getVariables(0)));
            }
        });
        return ar;
    }

    /**
     * Sorted by triplet key, so iteration and toString list the values in key order.
     */
    private final Map<String, Variable> values;

    public AgentResponse() {
        values = new TreeMap<>();
    }

    public boolean isRefreshRequested() {
        return values.containsKey(REFRESH_BULK_REQUEST);
    }

    public void put(String triplet, Variable value) {
        values.put(triplet, value);
    }

    /**
     * Resets the cycle-specific state for reuse; requestId, requestUpdatedAt and agent are left
     * unchanged.
     */
    public void clear() {
        devId = 0;
        cycleNumber = 0;
        cycleTimestamp = 0;
        role = Role.DATA;
        values.clear();
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public long getRequestUpdatedAt() {
        return requestUpdatedAt;
    }

    void setRequestUpdatedAt(long requestUpdatedAt) {
        this.requestUpdatedAt = requestUpdatedAt;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public int getDevId() {
        return devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }

    public int getCycleNumber() {
        return cycleNumber;
    }

    public void setCycleNumber(int cycleNumber) {
        this.cycleNumber = cycleNumber;
    }

    public long getCycleTimestamp() {
        return cycleTimestamp;
    }

    public void setCycleTimestamp(long cycleTimestamp) {
        this.cycleTimestamp = cycleTimestamp;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this response and what
     * toPB sends.
     */
    public Map<String, Variable> getValues() {
        return values;
    }

    public Role getRole() {
        return role;
    }

    @Override
    public String toString() {
        return "AgentResponse{" +
                "id=" + requestId +
                ", cycleNumber=" + cycleNumber +
                ", cycleTimestamp=" + cycleTimestamp +
                ", devId=" + devId +
                ", role=" + role +
                ", values=" + values +
                '}';
    }

    /**
     * Same header as toString but with only the number of values, so the output stays short
     * however many values there are.
     */
    public String brief() {
        return "AgentResponse{" +
                "id=" + requestId +
                ", cycleNumber=" + cycleNumber +
                ", cycleTimestamp=" + cycleTimestamp +
                ", devId=" + devId +
                ", role=" + role +
                ", values=" + values.size() +
                '}';
    }
}
