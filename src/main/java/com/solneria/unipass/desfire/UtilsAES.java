/*
 * Computes a 16-byte AES CMAC over data of any length with an IV the caller chooses. CMAC derives
 * the two subkeys from the key, pads and masks the final block, then CBC-encrypts the whole
 * message and keeps only the last block.
 */
package com.solneria.unipass.desfire;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES CMAC (RFC 4493) as DESFire EV1 uses it: the chaining starts from the session's IV, and the
 * whole last block is the MAC.
 */
public class UtilsAES {

    /**
     * Shifts the 16-byte block left by one bit across byte boundaries. If the top bit falls off,
     * the last byte is XORed with 0x87, which is the RFC 4493 subkey step.
     */
    private static byte[] subkey(byte[] block) {
        byte[] shifted = new byte[16];
        for (int i = 0; i < 16; i++) {
            shifted[i] = (byte) ((block[i] << 1) | (i < 15 ? (block[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((block[0] & 0x80) != 0) {
            shifted[15] ^= (byte) 0x87;
        }
        return shifted;
    }

    public static byte[] CMAC(byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
            ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] k1 = subkey(ecb.doFinal(new byte[16]));
            byte[] k2 = subkey(k1);
            // Empty data still makes one block: 0 bytes gives 1 block that is not complete, so it
            // becomes 0x80 followed by zeros, masked with k2. 20 bytes gives 2 padded blocks; 32
            // bytes gives 2 full blocks masked with k1.
            int blocks = Math.max(1, (data.length + 15) / 16);
            boolean complete = data.length > 0 && data.length % 16 == 0;
            byte[] message = new byte[blocks * 16];
            System.arraycopy(data, 0, message, 0, data.length);
            if (!complete) {
                message[data.length] = (byte) 0x80;
            }
            byte[] last = complete ? k1 : k2;
            for (int i = 0; i < 16; i++) {
                message[message.length - 16 + i] ^= last[i];
            }
            Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
            cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] out = cbc.doFinal(message);
            return Utils.subByteArray(out, (short) (out.length - 16), (short) (out.length - 1));
        } catch (Exception e) {
            // Any cipher failure, such as a key that is not 16, 24 or 32 bytes or an IV that is
            // not 16 bytes, is rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
