package com.solneria.unipass.desfire;

/**
 * Byte helpers for the DESFire commands. Hex text is upper case; sub-array ends are inclusive.
 */
public class Utils {

    /**
     * "90 AF 00" and "90AF00" both give {0x90, 0xAF, 0x00}.
     */
    public static byte[] hexStringToByteArray(String s) {
        String hex = s.replace(" ", "");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * "AABBCC" becomes "AA BB CC".
     */
    public static String addSpaces(String s) {
        return s.replaceAll("(..)(?=.)", "$1 ");
    }

    public static String hexDump(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static String hexDump(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(hexDump(b));
        }
        return text.toString();
    }

    public static String hexDumpSpaces(byte[] data) {
        return addSpaces(hexDump(data));
    }

    /**
     * The bytes from index from to index to, both included.
     */
    public static byte[] subByteArray(byte[] data, short from, short to) {
        byte[] part = new byte[to - from + 1];
        System.arraycopy(data, from, part, 0, part.length);
        return part;
    }

    public static byte[] concatByteArray(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /**
     * {1, 2, 3} becomes {2, 3, 1}.
     */
    public static byte[] rotateLeftBy1Byte(byte[] data) {
        return concatByteArray(subByteArray(data, (short) 1, (short) (data.length - 1)), new byte[]{data[0]});
    }

    /**
     * {1, 2, 3} becomes {3, 1, 2}.
     */
    public static byte[] rotateRightBy1Byte(byte[] data) {
        return concatByteArray(new byte[]{data[data.length - 1]}, subByteArray(data, (short) 0, (short) (data.length - 2)));
    }

    public static boolean byteArrayCompare(byte[] first, byte[] second) {
        return java.util.Arrays.equals(first, second);
    }

    /**
     * The CRC32 that DESFire EV1 appends to data: the IEEE polynomial with the register starting
     * at 0xFFFFFFFF and no final inversion, least significant byte first.
     */
    public static byte[] NXPcrc32(byte[] data) {
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
        }
        return new byte[]{(byte) crc, (byte) (crc >>> 8), (byte) (crc >>> 16), (byte) (crc >>> 24)};
    }
}
