/*
 * Checks the byte helpers of Utils and the AES CMAC of UtilsAES against fixed expected values.
 * These cover hex text in and out, inclusive sub-arrays, one-byte rotations, concatenation, the
 * NXP CRC32 and the CMAC itself.
 */
package com.solneria.unipass.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The byte rules the DESFire commands rest on, against known values.
 */
public class UtilsTest {
    @Test
    public void hexTextAndSubArraysWithInclusiveEnds() {
        // hexStringToByteArray skips spaces and takes either case; hexDump writes upper case, and
        // hexDumpSpaces puts one space between bytes.
        byte[] bytes = Utils.hexStringToByteArray("04 a1 B2C3");
        assertArrayEquals(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, bytes);
        assertEquals("04A1B2C3", Utils.hexDump(bytes));
        assertEquals("04 A1 B2 C3", Utils.hexDumpSpaces(bytes));
        assertEquals("AF", Utils.hexDump((byte) 0xAF));
        // The end index is inclusive: (1, 2) gives two bytes and (0, 0) gives one, so joining (0,
        // 0) with (1, 3) rebuilds all four bytes.
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2}, Utils.subByteArray(bytes, (short) 1, (short) 2));
        assertArrayEquals(Utils.hexStringToByteArray("A1B2C304"), Utils.rotateLeftBy1Byte(bytes));
        assertArrayEquals(Utils.hexStringToByteArray("C304A1B2"), Utils.rotateRightBy1Byte(bytes));
        assertArrayEquals(bytes, Utils.concatByteArray(Utils.subByteArray(bytes, (short) 0, (short) 0), Utils.subByteArray(bytes, (short) 1, (short) 3)));
        assertEquals("AA BB CC", Utils.addSpaces("AABBCC"));
    }

    @Test
    public void nxpCrc32() {
        // "123456789" is the usual check input for CRC routines.
        assertEquals("D9C60B34", Utils.hexDump(Utils.NXPcrc32("123456789".getBytes())));
    }

    @Test
    public void aesCmacOfRfc4493() {
        byte[] key = Utils.hexStringToByteArray("2b7e151628aed2a6abf7158809cf4f3c");
        byte[] iv = new byte[16];
        // Each case uses a zero IV, with messages of 0, 16 and 40 bytes. The 16-byte message is
        // one whole block, while the other two end in a partial block and take the padded path.
        assertEquals("BB1D6929E95937287FA37D129B756746", Utils.hexDump(UtilsAES.CMAC(key, iv, new byte[0])));
        assertEquals("070A16B46B4D4144F79BDD9DD04A287C", Utils.hexDump(UtilsAES.CMAC(key, iv, Utils.hexStringToByteArray("6bc1bee22e409f96e93d7e117393172a"))));
        assertEquals("DFA66747DE9AE63030CA32611497C827", Utils.hexDump(UtilsAES.CMAC(key, iv, Utils.hexStringToByteArray(
                "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e5130c81c46a35ce411"))));
    }
}
