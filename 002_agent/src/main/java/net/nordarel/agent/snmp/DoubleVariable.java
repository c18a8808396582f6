/*
 * Stores a double as an SNMP Opaque value of raw bytes. NaN is written as negative infinity, and
 * negative infinity is read back as NaN. A real negative infinity therefore also comes back as
 * NaN.
 */
package net.nordarel.agent.snmp;

import net.nordarel.agent.common.Utils;

import org.snmp4j.smi.Opaque;

public class DoubleVariable extends Opaque {
    public DoubleVariable(double value) {
        byte[] bytes;
        if (Double.isNaN(value)) {
            bytes = Utils.doubleToBytes(Double.NEGATIVE_INFINITY);
        }
        else {
            bytes = Utils.doubleToBytes(value);
        }
        this.setValue(bytes);
    }

    // Returns value as a double converting it back from Opaque NEGATIVE_INFINITY to Double.NaN if need be
    public double asDouble() {
        return bytesToDouble(getValue());
    }

    public double bytesToDouble(byte[] val) {
        // Any byte array that is not exactly 8 long decodes as NaN rather than throwing.
        if (val.length != 8) {
            return Double.NaN;
        }

        long lv = 0;
        // Reads big-endian, so val[0] is the most significant byte. The 0xFF mask stops sign
        // extension: byte -1 would otherwise become all ones and corrupt the higher bits.
        lv += ((long)val[7]) & 0x00000000000000FFL;
        lv += (((long)val[6]) & 0x00000000000000FFL) << 8;
        lv += (((long)val[5]) & 0x00000000000000FFL) << 16;
        lv += (((long)val[4]) & 0x00000000000000FFL) << 24;
        lv += (((long)val[3]) & 0x00000000000000FFL) << 32;
        lv += (((long)val[2]) & 0x00000000000000FFL) << 40;
        lv += (((long)val[1]) & 0x00000000000000FFL) << 48;
        lv += (((long)val[0]) & 0x00000000000000FFL) << 56;
        double res = Double.longBitsToDouble(lv);
        if (res == Double.NEGATIVE_INFINITY) {
            return Double.NaN;
        }

        return res;
    }

    @Override
    public String toString() {
        return "DoubleVariable{" + this.asDouble() + "}";
    }
}
