/*
 * Parses emulator handles of the form t=…, dsc=…, dt=…, arg=…, oid=…, scale=… and maps them to
 * emulator choices. Each getter pulls one field and falls back to a fixed default when the handle
 * does not match the pattern. make picks the emulator class for a handle, and makeKey names the
 * cache slot that MonitoringDataEmulator stores it under. Both walk the same ordered rules, so a
 * change to one must be mirrored in the other, or handles end up cached under a key whose emulator
 * another rule built.
 */
package net.nordarel.agent.emulator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordarel.agent.emulator.impl.AxInterfaceMediaActiveDuplex;
import net.nordarel.agent.emulator.impl.BgpPeerStatsEmulator;
import net.nordarel.agent.emulator.impl.ChassisAlarmEmulator;
import net.nordarel.agent.emulator.impl.CommonComponentEmulator;
import net.nordarel.agent.emulator.impl.CpuUtilEmulator;
import net.nordarel.agent.emulator.impl.DeviceStatsEmulator;
import net.nordarel.agent.emulator.impl.Dot3StatsDuplexStatus;
import net.nordarel.agent.emulator.impl.Dot3adAggPortActorOperStateBits;
import net.nordarel.agent.emulator.impl.F5SysInterfaceMediaActiveDuplex;
import net.nordarel.agent.emulator.impl.FPingEmulator;
import net.nordarel.agent.emulator.impl.GenericCounterEmulator;
import net.nordarel.agent.emulator.impl.InterfaceEmulator;
import net.nordarel.agent.emulator.impl.LaserPowerEmulator;
import net.nordarel.agent.emulator.impl.MemUtilEmulator;
import net.nordarel.agent.emulator.impl.RoutingTableVarsEmulator;
import net.nordarel.agent.emulator.impl.TempSensorEmulator;
import net.nordarel.agent.emulator.impl.ViptelaControlConnectionUptime;
import net.nordarel.agent.emulator.impl.ViptelaInterfaceDuplex;

public class ComponentEmulatorFactory {

    /**
     * The whole string must match, with the fields in this fixed order separated by ", ", and
     * every field except arg rejects commas. Because arg is greedy and the anchors force a
     * trailing oid and scale, arg takes everything up to the last ", oid=", commas included.
     */
    private static final String EMULATOR_HANDLE_FORMAT = "^t=([^,]+), dsc=([^,]+), dt=([^,]+), arg=(.*), oid=([^,]+), scale=([0-9.]+)$";

    private static final Pattern compiledHandle = Pattern.compile(EMULATOR_HANDLE_FORMAT);

    /**
     * Returns the t field, for example "bgpPeerState.1.2" for a handle beginning
     * "t=bgpPeerState.1.2,". A handle that does not match gives an empty string.
     */
    public static String getTriplet( String handle ) {
        Matcher matcher = compiledHandle.matcher(handle);
        if ( !matcher.matches() )   return "";
        return matcher.group(1);
    }

    public static String getArg( String handle ) {
        Matcher matcher = compiledHandle.matcher(handle);
        if ( !matcher.matches() )   return "";
        return matcher.group(4);
    }

    /**
     * The dsc field only has to be free of commas, so a non-numeric value still matches and then
     * makes Integer.parseInt throw NumberFormatException. Only a handle that fails the pattern
     * returns Unknown.
     */
    public static DataSourceClass getDataSourceClass(String handle) {
        Matcher matcher = compiledHandle.matcher(handle);
        if ( !matcher.matches() )   return DataSourceClass.Unknown;
        String dsc = matcher.group(2);
        return DataSourceClass.reverse(Integer.parseInt(dsc));
    }

    /**
     * The scale pattern admits strings such as "1.2.3" or ".", which match but make
     * Double.parseDouble throw. A handle that does not match at all scales by 1.0.
     */
    public static double getDataSourceScale(String handle) {
        Matcher matcher = compiledHandle.matcher(handle);
        if ( !matcher.matches() )   return 1.0;
        String scale = matcher.group(6);
        return Double.parseDouble(scale);
    }

    /**
     * As in getDataSourceClass, a non-numeric dt throws NumberFormatException rather than
     * returning Unknown.
     */
    public static MonitoringDataType getDataType(String handle) {
        Matcher matcher = compiledHandle.matcher(handle);
        if ( !matcher.matches() )   return MonitoringDataType.Unknown;
        String dt = matcher.group(3);
        return MonitoringDataType.reverse(Integer.parseInt(dt));
    }

    /**
     * The first rule that fires wins: name rules first, then an Interface data source class, then
     * counter data types, and otherwise the common emulator. dsc and dt are parsed before any name
     * rule, so a bad number throws even for names such as sysUpTime.
     */
    public static ComponentEmulator make(String handle, long pollingIntervalMs) {
        Matcher matcher = compiledHandle.matcher(handle);
        if ( !matcher.matches() )   return new CommonComponentEmulator(pollingIntervalMs);
        String triplet = matcher.group(1);
        String dsc = matcher.group(2);
        DataSourceClass dataSourceClass = DataSourceClass.reverse(Integer.parseInt(dsc));
        String dt = matcher.group(3);
        MonitoringDataType dataType = MonitoringDataType.reverse(Integer.parseInt(dt));

        // The name is the triplet up to its first dot, so "bgpPeerState.1.2" gives "bgpPeerState".
        // A triplet without a dot is used whole.
        String name = triplet.split("\\.")[0];

        // match by exact name
        if ( name.equals("sysUpTime") ) {
            return new DeviceStatsEmulator(pollingIntervalMs);
        }

        // match by span
        if (name.toLowerCase().contains("laserpower")) {
            return new LaserPowerEmulator(pollingIntervalMs);
        }
        if (name.equals("cpuUtil")) {
            return new CpuUtilEmulator(pollingIntervalMs);
        }
        if (name.equals("memUtil")) {
            return new MemUtilEmulator(pollingIntervalMs);
        }
        if (name.equals("tempSensor")) {
            return new TempSensorEmulator(pollingIntervalMs);
        }
        if (name.startsWith("bgpPeer")) {
            return new BgpPeerStatsEmulator(pollingIntervalMs);
        }
        if (name.toLowerCase().contains("chassisalarm")) {
            return new ChassisAlarmEmulator(pollingIntervalMs);
        }

        // match by name
        if (name.equals("dot3adAggPortActorOperState")) {
            return new Dot3adAggPortActorOperStateBits(pollingIntervalMs);
        }
        if (name.equals("dot3adAggPortActorOperStateBits")) {
            return new Dot3adAggPortActorOperStateBits(pollingIntervalMs);
        }
        if (name.endsWith("RouteNumber")) {
            return new RoutingTableVarsEmulator(pollingIntervalMs);
        }
        if (name.startsWith("icmp")) {
            return new FPingEmulator(pollingIntervalMs);
        }
        if (name.equals("dot3StatsDuplexStatus")) {
            return new Dot3StatsDuplexStatus(pollingIntervalMs);
        }
        if (name.equals("viptelaInterfaceDuplex")) {
            return new ViptelaInterfaceDuplex(pollingIntervalMs);
        }
        if (name.equals("viptelaControlConnectionUptime")) {
            return new ViptelaControlConnectionUptime(pollingIntervalMs);
        }
        if (name.equals("axInterfaceMediaActiveDuplex")) {
            return new AxInterfaceMediaActiveDuplex(pollingIntervalMs);
        }
        if (name.equals("sysInterfaceMediaActiveDuplex")) {
            return new F5SysInterfaceMediaActiveDuplex(pollingIntervalMs);
        }

        // step inside the category of variables and take decisions based by the type
        // of the variable itself
        if ( dataSourceClass == DataSourceClass.Interface )
            return new InterfaceEmulator(pollingIntervalMs);

        // This rule is reached only for names that no rule above recognised and whose data source
        // class is not Interface.
        if ( dataType == MonitoringDataType.Counter || dataType == MonitoringDataType.Counter64 ) {
            return new GenericCounterEmulator(pollingIntervalMs);
        }

        return new CommonComponentEmulator(pollingIntervalMs);
    }


    /**
     * Handles that share a key share one emulator instance. Single-name rules key on the name
     * itself, while pattern rules collapse to a fixed label. For example, every name containing
     * "laserpower" in any case shares "laserpower", and all remaining Interface handles share
     * "DataSourceClass_Interface".
     */
    public static String makeKey(String handle) {
        Matcher matcher = compiledHandle.matcher(handle);

        // make returns a CommonComponentEmulator for the same non-matching handle, so this slot
        // always holds that class.
        if ( !matcher.matches() ) {
            return "unknown.1.1";
        }

        String triplet = matcher.group(1);
        String dsc = matcher.group(2);
        DataSourceClass dataSourceClass = DataSourceClass.reverse(Integer.parseInt(dsc));
        String dt = matcher.group(3);
        MonitoringDataType dataType = MonitoringDataType.reverse(Integer.parseInt(dt));

        String name = triplet.split("\\.")[0];

        // match by exact name
        if ( name.equals("sysUpTime") ) {
            return name;
        }

        // match by span
        if (name.toLowerCase().contains("laserpower")) {
            return "laserpower";
        }

        if (name.equals("cpuUtil")) {
            return name;
        }

        if (name.equals("memUtil")) {
            return name;
        }

        if (name.equals("tempSensor")) {
            return name;
        }

        if (name.startsWith("bgpPeer")) {
            return "bgpPeer";
        }

        if (name.toLowerCase().contains("chassisalarm")) {
            return "chassisalarm";
        }

        // match by name
        if (name.equals("dot3adAggPortActorOperState")) {
            return name;
        }

        if (name.equals("dot3adAggPortActorOperStateBits")) {
            return name;
        }

        if (name.endsWith("RouteNumber")) {
            return "RouteNumber";
        }

        if (name.startsWith("icmp")) {
            return "icmp";
        }

        // Each of these four names keeps its own key and so gets its own instance. This holds even
        // though two of them build classes that return the same constant.
        if (name.equals("dot3StatsDuplexStatus") || name.equals("viptelaInterfaceDuplex")
                || name.equals("axInterfaceMediaActiveDuplex") || name.equals("sysInterfaceMediaActiveDuplex")) {
            return name;
        }

        if (name.equals("viptelaControlConnectionUptime")) {
            return name;
        }

        // step inside the category of variables and take decisions based by the type
        // of the variable itself
        if ( dataSourceClass == DataSourceClass.Interface )
            return "DataSourceClass_Interface";

        if ( dataType == MonitoringDataType.Counter || dataType == MonitoringDataType.Counter64 ) {
            return "DataType_Counter";
        }

        return "CommonEmulator";
    }

}
