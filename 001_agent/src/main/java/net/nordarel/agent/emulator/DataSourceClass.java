/*
 * Maps numeric data source class ids to enum constants and back; the static block fills the lookup
 * table once when the class loads.
 */
package net.nordarel.agent.emulator;

import java.util.HashMap;
import java.util.Map;

/**
 * Class of data source, with its numeric id.
 */
public enum DataSourceClass {
    Unknown(0),
    Interface(1),
    AclCounter(2),
    ChassisAlarm(3),
    ProtocolDescriptor(4),
    MplsTunnel(5),
    GenericHardwareComponent(6),
    IpsecTunnel(7),
    EphemeralComponent(8),
    VirtualServer(9),
    ServerPool(10),
    NetworkDevice(11),
    NetSpyGlassServer(12),
    FirewallCounter(13),
    LbNode(14),
    VpnControlConnection(15);

    static final Map<Integer, DataSourceClass> mapping = new HashMap<>();

    static {
        for(DataSourceClass c: values()) {
            mapping.putIfAbsent(c.getValue(), c);
        }
    }

    private final int id;

    DataSourceClass(int id) {
        this.id = id;
    }



    public int getValue() {
        return id;
    }

    /**
     * Unknown ids fall back to Unknown instead of null; for example, reverse(7) gives IpsecTunnel
     * and reverse(99) gives Unknown.
     */
    public static DataSourceClass reverse(int value) {
        return mapping.getOrDefault(value, Unknown);
    }

}
