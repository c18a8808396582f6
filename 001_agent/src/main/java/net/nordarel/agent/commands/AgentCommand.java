/*
 * Holds one remote command as it is Java-serialized on the legacy topic, and turns it into the
 * Protobuf Agent.Command through toPB. The region to run on is set after construction, so it must
 * be set before serializing or calling toPB to carry over.
 */
package net.nordarel.agent.commands;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.nordarel.proto.Agent;

/**
 * A remote command in its legacy, Java-serialized form, as it arrives on the plain agent topic.
 */
public class AgentCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String command;
    private final List<String> args;
    private String executeOnRegion;

    public AgentCommand(long id, String command, List<String> args) {
        this.id = id;
        this.command = command;
        // Copies the list, so later changes to the caller's list do not reach the command; a null
        // list throws NullPointerException here.
        this.args = new ArrayList<>(args);
    }

    public Agent.Command toPB() {
        Agent.Command.Builder b = Agent.Command.newBuilder()
                .setID(id)
                .addAllArg(args);
        // Protobuf setters reject null, so a null command or region is left unset and reads back
        // as the empty string.
        if (command != null) b.setCommand(command);
        if (executeOnRegion != null) b.setExecuteOnRegion(executeOnRegion);
        return b.build();
    }

    public long getId() {
        return id;
    }

    public void setExecuteOnRegion(String executeOnRegion) {
        this.executeOnRegion = executeOnRegion;
    }

    @Override
    public String toString() {
        return "AgentCommand{" +
                "id=" + id +
                ", command='" + command + '\'' +
                ", args=" + args +
                ", executeOnRegion=" + executeOnRegion +
                '}';
    }
}
