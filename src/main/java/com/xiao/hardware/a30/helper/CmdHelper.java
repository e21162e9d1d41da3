/*
 * Reads a little-endian 32-bit integer from bytes and formats bytes as two-digit lowercase hex
 * text for display.
 */
package com.xiao.hardware.a30.helper;

public class CmdHelper {

    public static int bytes2Int(byte[] bytes) {
        // Needs at least four bytes, with bytes[0] the least significant. The masks drop sign
        // extension, so {0x01, 0x02, 0x03, 0x04} gives 0x04030201.
        int addr = bytes[0] & 0xFF;
        addr |= ((bytes[1] << 8) & 0xFF00);
        addr |= ((bytes[2] << 16) & 0xFF0000);
        addr |= ((bytes[3] << 24) & 0xFF000000);
        return addr;
    }

    static public String getBytesHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = byteToHex(bytes[i]);
            // Every byte, the last one included, is followed by a space, so {0x0A, 0xFF} gives "0a
            // ff ".
            sb.append(hex + " ");
        }
        return sb.toString();
    }

    static public String byteToHex(byte b) {
        // Masking with 0xFF turns a negative byte into 0-255, so -1 becomes "ff", and the padding
        // makes 10 "0a".
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() < 2) {
            hex = "0" + hex;
        }
        return hex;
    }
}
