/*
 * Stand-in for the jl_bt_ota SDK's hex helpers: unsigned byte to int and back.
 */
package com.jieli.jl_bt_ota.util;

public class CHexConver {
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /** Keeps the low 8 bits, so 0x100 becomes 0x00. */
    public static byte intToByte(int i) {
        return (byte) i;
    }
}
