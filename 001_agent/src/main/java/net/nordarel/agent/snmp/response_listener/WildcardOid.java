/*
 * Parses a dotted OID pattern such as 1.3.6.*.2 into integers, storing each asterisk as -1. It
 * then tests whether a concrete OID has the same length and equal values at every non-asterisk
 * position.
 */
package net.nordarel.agent.snmp.response_listener;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.snmp4j.smi.OID;

public class WildcardOid {

    /**
     * Empty pieces are dropped, so a leading dot or doubled dots add no elements.
     */
    private static final Splitter oidSplitter = Splitter.on(".").omitEmptyStrings();

    private final String input;

    private final List<Integer> elements = Lists.newArrayList();

    public WildcardOid(String input) {
        this.input = input;
        //translate the string to the integer list (asterisk becomes a negative number)
        oidSplitter.split(input).forEach(el -> elements.add(translateElement(el)));
    }

    @NotNull
    private Integer translateElement(String el) {
        if (el.equals("*"))
            return -1;
        else
            return Integer.parseInt(el);
    }

    public boolean matches(OID oid) {
        // Length must match exactly: 1.3.* matches 1.3.9 but not 1.3.9.1.
        if (oid.getValue().length != elements.size())
            return false;
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i) != -1 && elements.get(i) != oid.getValue()[i])
                return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return input;
    }
}
