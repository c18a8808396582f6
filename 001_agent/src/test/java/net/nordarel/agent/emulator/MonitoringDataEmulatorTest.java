package net.nordarel.agent.emulator;

import java.util.Set;
import java.util.TreeSet;

import net.nordarel.proto.SNMP;
import net.nordarel.proto.SNMP.Variable.ValueCase;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonitoringDataEmulatorTest {

    private static final long T0 = 1_700_000_000_000L;
    private static final long HOUR = 3_600_000L;

    private static String handle(String triplet, DataSourceClass dsc, MonitoringDataType dt, String arg, String scale) {
        return "t=" + triplet + ", dsc=" + dsc.getValue() + ", dt=" + dt.getValue()
                + ", arg=" + arg + ", oid=1.3.6.1.2.1, scale=" + scale;
    }

    private static String handle(String triplet, DataSourceClass dsc, MonitoringDataType dt) {
        return handle(triplet, dsc, dt, "", "1.0");
    }

    private static MonitoringDataEmulator emulator() {
        MonitoringDataEmulator e = new MonitoringDataEmulator();
        e.setPollingIntervalMs(60_000);
        return e;
    }

    /**
     * Handles that land in different emulator classes, all asked through one MonitoringDataEmulator (so
     * its per-key cache must hand each its own class): same handle and time give the same value, values
     * stay in the emulator's range over a day of samples, and the value case follows the data type.
     */
    @Test
    void valuesAreReproducibleInRangeAndTypedByHandle() {
        MonitoringDataEmulator emu = emulator();
        MonitoringDataEmulator other = emulator();

        // an interface counter first: the duplex handle below is of the Interface class too, and must
        // still get its own emulator, not the interface one
        emu.getValue(handle("ifHCInOctets.5.1", DataSourceClass.Interface, MonitoringDataType.Counter64,
                "1000000000", "1.0"), T0);

        String cpu = handle("cpuUtil.5.1", DataSourceClass.GenericHardwareComponent, MonitoringDataType.Gauge);
        String temp = handle("tempSensor.5.7", DataSourceClass.GenericHardwareComponent, MonitoringDataType.Gauge);
        String bgpState = handle("bgpPeerState.5.10", DataSourceClass.ProtocolDescriptor, MonitoringDataType.Int);
        String bgpAdmin = handle("bgpPeerAdminStatus.5.10", DataSourceClass.ProtocolDescriptor, MonitoringDataType.Int);
        String duplex = handle("dot3StatsDuplexStatus.5.1", DataSourceClass.Interface, MonitoringDataType.Int);
        String uptime = handle("viptelaControlConnectionUptime.5.2", DataSourceClass.ProtocolDescriptor,
                MonitoringDataType.String);
        String alarm = handle("pwrChassisAlarm.5.0", DataSourceClass.ChassisAlarm, MonitoringDataType.Int);
        String ciscoAlarm = handle("ciscoChassisAlarm.5.0", DataSourceClass.ChassisAlarm, MonitoringDataType.Int);
        String routes = handle("ipv4CidrRouteNumber.5.0", DataSourceClass.NetworkDevice, MonitoringDataType.Gauge);
        String otherRoutes = handle("staticRouteNumber.5.0", DataSourceClass.NetworkDevice, MonitoringDataType.Gauge);
        String laser = handle("laserPowerDbm.5.3", DataSourceClass.GenericHardwareComponent, MonitoringDataType.Int,
                "", "1.0");
        String laserScaled = handle("laserPowerDbm.5.3", DataSourceClass.GenericHardwareComponent,
                MonitoringDataType.Int, "", "10.0");

        Set<Integer> alarmValues = new TreeSet<>();
        Set<Integer> ciscoAlarmValues = new TreeSet<>();
        Set<Integer> bgpStates = new TreeSet<>();
        for (long t = T0; t < T0 + 24 * HOUR; t += HOUR) {
            for (String h : new String[] {cpu, temp, bgpState, bgpAdmin, duplex, alarm, ciscoAlarm, routes, laser}) {
                assertEquals(emu.getValue(h, t), other.getValue(h, t), h);
            }
            SNMP.Variable v = emu.getValue(cpu, t);
            assertEquals(ValueCase.GAUGE, v.getValueCase());
            assertTrue(v.getGauge() >= 0 && v.getGauge() <= 100, "cpu " + v.getGauge());

            v = emu.getValue(temp, t);
            assertEquals(ValueCase.GAUGE, v.getValueCase());
            assertTrue(v.getGauge() >= 0 && v.getGauge() <= 80, "temp " + v.getGauge());

            bgpStates.add(emu.getValue(bgpState, t).getGauge());
            assertEquals(1, emu.getValue(bgpAdmin, t).getGauge());

            v = emu.getValue(duplex, t);
            assertEquals(ValueCase.GAUGE, v.getValueCase());
            assertEquals(3, v.getGauge());

            assertEquals("0:04:24:08", emu.getValue(uptime, t).getOctetString().toStringUtf8());

            alarmValues.add(emu.getValue(alarm, t).getGauge());
            ciscoAlarmValues.add(emu.getValue(ciscoAlarm, t).getGauge());

            assertTrue(emu.getValue(routes, t).getGauge() > 0);
            assertEquals(0, emu.getValue(otherRoutes, t).getGauge());

            // laser power is always a double in dBm around -4, divided by the handle's scale
            v = emu.getValue(laser, t);
            assertEquals(ValueCase.DOUBLE, v.getValueCase());
            assertTrue(v.getDouble() > -10 && v.getDouble() < 2, "dBm " + v.getDouble());
            assertEquals(v.getDouble() / 10, emu.getValue(laserScaled, t).getDouble(), 1e-9);

            // memory utilisation and icmp rtt are drawn afresh on each call: only their range is fixed
            v = emu.getValue(handle("memUtil.5.1", DataSourceClass.GenericHardwareComponent,
                    MonitoringDataType.Double), t);
            assertEquals(ValueCase.DOUBLE, v.getValueCase());
            assertTrue(v.getDouble() >= 0 && v.getDouble() <= 100, "mem " + v.getDouble());

            v = emu.getValue(handle("icmpAvgRtt.5.0", DataSourceClass.NetworkDevice, MonitoringDataType.Gauge), t);
            assertEquals(ValueCase.DOUBLE, v.getValueCase());
            assertEquals(10, v.getDouble(), 3);
            assertEquals(0, emu.getValue(handle("icmpLoss.5.0", DataSourceClass.NetworkDevice,
                    MonitoringDataType.Gauge), t).getDouble());
        }
        assertTrue(bgpStates.stream().allMatch(s -> s >= 1 && s <= 5), "bgp states " + bgpStates);
        assertEquals(Set.of(0, 1), alarmValues);
        assertEquals(Set.of(1, 2), ciscoAlarmValues);

        System.setProperty("mock", "true");
        try {
            assertEquals(ValueCase.NULL, emulator().getValue(cpu, T0).getValueCase());
        } finally {
            System.clearProperty("mock");
        }
    }

    /**
     * Counter emulators keep a running value per handle: it never goes back between polls, it moves over
     * a few hours of polls, and it is sent in the case its data type maps to (Counter64 for interface
     * octets; a Counter goes into the int field, as CommonComponentEmulator.makeVariable sets out).
     */
    @Test
    void countersNeverDecreaseAndKeepTheirValueCases() {
        MonitoringDataEmulator emu = emulator();
        String ifIn = handle("ifHCInOctets.5.1", DataSourceClass.Interface, MonitoringDataType.Counter64,
                "1000000000", "1.0");
        String generic = handle("tcpInSegs.5.0", DataSourceClass.NetworkDevice, MonitoringDataType.Counter);

        long lastIf = 0;
        long lastGeneric = 0;
        for (long t = T0; t < T0 + 6 * HOUR; t += 600_000L) {
            SNMP.Variable v = emu.getValue(ifIn, t);
            assertEquals(ValueCase.COUNTER64, v.getValueCase());
            assertTrue(v.getCounter64() >= lastIf, v.getCounter64() + " after " + lastIf);
            lastIf = v.getCounter64();

            v = emu.getValue(generic, t);
            assertEquals(ValueCase.INT, v.getValueCase(), "Counter data type");
            assertTrue(v.getInt() >= lastGeneric, v.getInt() + " after " + lastGeneric);
            lastGeneric = v.getInt();
        }
        assertTrue(lastIf > 0 && lastGeneric > 0, "counters never moved: " + lastIf + ", " + lastGeneric);
    }
}
