/*
 * Checks that bytes2Int reads the first four bytes little-endian, ignoring any extra byte, and
 * that getBytesHex prints lowercase two-digit hex, each followed by a space.
 */
package com.xiao.hardware.a30.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CmdHelperTest {

    @Test
    public void bytesReadLittleEndianWithoutSignExtensionAndPrintAsHex() {
        assertEquals(0x04030201, CmdHelper.bytes2Int(new byte[]{1, 2, 3, 4}));
        assertEquals(0x80FF00FF, CmdHelper.bytes2Int(new byte[]{(byte) 0xFF, 0, (byte) 0xFF, (byte) 0x80, 9}));
        assertEquals("0a ff ", CmdHelper.getBytesHex(new byte[]{0x0A, (byte) 0xFF}));
    }
}
