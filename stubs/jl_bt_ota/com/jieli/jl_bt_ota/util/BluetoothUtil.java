/*
 * Stand-in for the jl_bt_ota SDK's Bluetooth address helpers: "AA:BB:CC:DD:EE:FF" to six bytes
 * and back.
 */
package com.jieli.jl_bt_ota.util;

public class BluetoothUtil {
    /** Returns an empty array when the address is null or not six colon-separated hex bytes. */
    public static byte[] addressCovertToByteArray(String address) {
        if (address == null) return new byte[0];
        String[] parts = address.split(":");
        if (parts.length != 6) return new byte[0];
        byte[] out = new byte[6];
        try {
            for (int i = 0; i < 6; i++) {
                if (parts[i].length() != 2) return new byte[0];
                out[i] = (byte) Integer.parseInt(parts[i], 16);
            }
        } catch (NumberFormatException e) {
            return new byte[0];
        }
        return out;
    }

    /** Upper-case hex bytes joined by colons. */
    public static String hexDataCovetToAddress(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
