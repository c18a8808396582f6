/*
 * Builds Protobuf command replies through static helpers, and turns a finished Protobuf reply into
 * this Java-serializable form with fromPB for the legacy topics. The helpers return builders, so
 * callers add status, variables and text lines before build(). emptyResponse sets only the UUID
 * and ID that tie a reply to its command.
 */
package net.nordarel.agent.commands;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.proto.Agent;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Reply to a remote command or query. The static helpers build the Protobuf reply; an instance is
 * its legacy, Java-serialized form (see fromPB).
 */
public class CmdResp implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum STATUS { OK, ERROR, WARNING, TIMEOUT }

    private String uuid;
    private long id;
    private int seq;
    private STATUS status;
    private String error;
    private int exitStatus;
    private boolean completed;
    private String agent;
    private String agentAddress;
    private final List<VariableBinding> response = new ArrayList<>();
    private final List<String> text = new ArrayList<>();

    public static Agent.CommandResponse.Builder emptyResponse(String uuid, long id) {
        return Agent.CommandResponse.newBuilder().setUUID(uuid).setID(id);
    }

    /**
     * Makes a complete failure reply: ERROR status, the message, exit status -1 and completed set,
     * so a reader waiting for this ID's completed reply stops here.
     */
    public static Agent.CommandResponse.Builder errorResponse(String uuid, long id, String msg) {
        return emptyResponse(uuid, id)
                .setStatus(Agent.CommandResponse.Status.ERROR)
                .setError(msg)
                .setExitStatus(-1)
                .setCompleted(true);
    }

    public static void appendTextLineResponseTo(Agent.CommandResponse.Builder response, String line) {
        response.addText(line);
    }

    public static CmdResp fromPB(Agent.CommandResponse pb) {
        CmdResp r = new CmdResp();
        r.uuid = pb.getUUID();
        r.id = pb.getID();
        r.seq = pb.getSeq();
        // Maps the status by enum name, so OK, ERROR, WARNING and TIMEOUT carry over; a Protobuf
        // status with any other name makes valueOf throw IllegalArgumentException.
        r.status = STATUS.valueOf(pb.getStatus().name());
        r.error = pb.getError();
        r.exitStatus = pb.getExitStatus();
        r.completed = pb.getCompleted();
        r.agent = pb.getAgent();
        r.agentAddress = pb.getAgentAddress();
        // Each Protobuf variable becomes an SNMP4J binding, in the same order, of its OID string
        // and the value that AgentResponse.variableFromPB decodes.
        pb.getResponseList().forEach(v ->
                r.response.add(new VariableBinding(new OID(v.getOID()), AgentResponse.variableFromPB(v))));
        r.text.addAll(pb.getTextList());
        return r;
    }

    public long getId() {
        return id;
    }

    public STATUS getStatus() {
        return status;
    }

    public List<VariableBinding> getResponse() {
        return response;
    }

    public List<String> getText() {
        return text;
    }

    @Override
    public String toString() {
        return "CmdResp{" +
                "uuid='" + uuid + '\'' +
                ", id=" + id +
                ", seq=" + seq +
                ", status=" + status +
                ", error='" + error + '\'' +
                ", exitStatus=" + exitStatus +
                ", completed=" + completed +
                ", agent='" + agent + '\'' +
                ", agentAddress='" + agentAddress + '\'' +
                ", response=" + response +
                ", text=" + text +
                '}';
    }
}
