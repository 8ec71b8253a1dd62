/*
 * Runs a card session on an AsyncTask background thread through transport hooks that a subclass
 * supplies. Commands are framed by wrapMessage, and replies are taken apart by their trailing two
 * status bytes. authCard runs a mutual challenge-response and leaves shared cipher state behind:
 * the ciphers, a chained IV and a session key. readData needs that state and refuses to run until
 * it exists. doInBackground reads the UID and passes it to cardReadSuccess. It then calls
 * checkRemove, so onPostExecute and endWork run only once that returns.
 */
package com.solneria.unipass.desfire;

import android.os.AsyncTask;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DesfireEV1ReaderTask extends AsyncTask<String, Void, Void> {

    private final boolean shouldLog = false;

    public abstract void log(String message);

    /**
     * These are set by authCard and read by readData. ivSpec is replaced at every step, so
     * readData always continues the IV chain left by the previous command.
     */
    private Cipher enCipher = null;
    private Cipher deCipher = null;
    IvParameterSpec ivSpec = null;
    byte[] sessionKey = null;

    /**
     * Frames a native command as an APDU: 0x90, the command, P1 and P2 as zero, then Lc and the
     * data if there are parameters, and finally Le as zero. For example, command 0x5A with 3
     * parameter bytes gives 90 5A 00 00 03 p0 p1 p2 00, and 0x60 with null gives 90 60 00 00 00.
     */
    private byte[] wrapMessage(byte command, byte[] parameters) throws Exception {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try {
            bOut.write((byte) 0x90);
            bOut.write(command);
            bOut.write((byte) 0x00);
            bOut.write((byte) 0x00);
            if (parameters != null) {
                // Lc is a single byte, so the parameters must be at most 255 bytes.
                bOut.write((byte) parameters.length);
                bOut.write(parameters);
            }
            bOut.write((byte) 0x00);

        } catch (Exception e) {
        }
        return bOut.toByteArray();
    }

    /**
     * Transport contract: transmit returns the card's reply, including its two trailing status
     * bytes.
     */
    public abstract byte[] transmit(byte[] command);

    public abstract boolean isConnected();

    public abstract void connect();

    public abstract void close();

    public abstract void displayError(int id);

    protected void displayCardReadError() {
        displayError(20);
    }

    protected void displayCardAwayError() {
        displayError(21);
    }

    SecretKey sidKey = null;

    /**
     * Returns true only when the card's decrypted answer matches the random value sent, and on
     * success sets the session key. Any exception, such as a null reply or a missing provider,
     * gives false and calls displayCardReadError. lkey is both the random length and the cipher
     * block size: 16 for AES, 8 for 3DES.
     */
    private boolean authCard(boolean AES, int keyNo, byte[] key) {
        boolean ret = false;
        try {
            int lkey;
            if (AES) {
                lkey = 16;
            } else {
                lkey = 8;
            }

            // Renders the key number as two hex digits, so 5 becomes "05" and 26 becomes "1A".
            String tmp = Integer.toHexString(keyNo).toUpperCase();
            byte[] message = wrapMessage((byte) 0xAA, Utils.hexStringToByteArray(keyNo < 0x10 ? "0" + tmp : tmp));

            if (!isConnected()) {
                connect();
            }
            byte[] rndB = transmit(message);

            if (rndB.length > 2) {
                Utils.subByteArray(rndB, (short) 0, (short) (rndB.length - 3));
            } else {
                return false;
            }

            if (Utils.hexDump(rndB[1]).compareTo("AE") == 0) return false;

            if (Utils.hexDump(rndB[rndB.length - 1]).compareTo("AF") != 0) {
                return false;
            }

            // subByteArray's end index is inclusive, so ending at length-3 drops only the two
            // status bytes. An 18-byte reply keeps indexes 0 to 15.
            rndB = Utils.subByteArray(rndB, (short) 0, (short) (rndB.length - 3));

            SecretKeySpec sksAuth;
            if (AES) {
                // The "BC" provider must be registered; otherwise getInstance throws and
                // authentication returns false.
                enCipher = Cipher.getInstance("AES/CBC/NoPadding", "BC");
                deCipher = Cipher.getInstance("AES/CBC/NoPadding", "BC");

                sksAuth = new SecretKeySpec(key, "AES");
                ivSpec = new IvParameterSpec(Utils.hexStringToByteArray("00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"));
            } else {
                enCipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
                deCipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");

                sksAuth = new SecretKeySpec(key, "DESede");
                ivSpec = new IvParameterSpec(Utils.hexStringToByteArray("00 00 00 00 00 00 00 00"));
            }

            deCipher.init(Cipher.DECRYPT_MODE, sksAuth, ivSpec);

            byte[] rndA = new byte[lkey];
            byte[] rndA2 = new byte[lkey];
            byte[] rotRndA = new byte[lkey];

            // Decrypts the card's challenge with a zero IV.
            byte[] plainRndB = deCipher.doFinal(rndB);

            // The reply sent back is rndA followed by the decrypted challenge rotated left by one
            // byte.
            rndA2 = Utils.rotateLeftBy1Byte(plainRndB);
            SecureRandom ranGen = new SecureRandom();
            ranGen.nextBytes(rndA);

            rndA2 = Utils.concatByteArray(rndA, rndA2);

            // the encrypted challenge from the card is the IV for the reply
            ivSpec = new IvParameterSpec(rndB);
            enCipher.init(Cipher.ENCRYPT_MODE, sksAuth, ivSpec);

            rndA2 = enCipher.doFinal(rndA2);

            // Takes the last ciphertext block, bytes lkey to 2*lkey-1, as the IV for decrypting
            // the card's answer, which keeps the CBC chain going across messages.
            rotRndA = Utils.subByteArray(rndA2, (short) lkey, (short) (rndA2.length - 1));
            ivSpec = new IvParameterSpec(rotRndA);

            // The Lc byte is the reply length in hex: "20" for 32 AES bytes, "10" for 16 3DES
            // bytes.
            byte[] tmpRes = transmit(Utils.hexStringToByteArray("90 AF 00 00 " +
                    Integer.toHexString(rndA2.length).toUpperCase() +
                    " " + Utils.hexDumpSpaces(rndA2) + " 00"));
            tmpRes = Utils.subByteArray(tmpRes, (short) 0, (short) (tmpRes.length - 3));

            deCipher.init(Cipher.DECRYPT_MODE, sksAuth, ivSpec);
            byte[] decryptedRndA = deCipher.doFinal(tmpRes);
            // The card returns rndA rotated, and rotating right undoes that so it can be compared
            // with the value sent.
            decryptedRndA = Utils.rotateRightBy1Byte(decryptedRndA);

            ret = Utils.byteArrayCompare(rndA, decryptedRndA);

            if (ret) {

                // After success the IV is reset to 16 zero bytes in both modes.
                ivSpec = new IvParameterSpec(Utils.hexStringToByteArray("00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"));

                if (AES) {
                    // AES session key is rndA[0..3] + rndB[0..3] + rndA[12..15] + rndB[12..15], 16
                    // bytes. sidKey is made from it and is what readData decrypts with.
                    sessionKey = Utils.concatByteArray(
                            Utils.concatByteArray(
                                    Utils.subByteArray(rndA, (short) 0, (short) 3),
                                    Utils.subByteArray(plainRndB, (short) 0, (short) 3)),
                            Utils.concatByteArray(
                                    Utils.subByteArray(rndA, (short) 12, (short) 15),
                                    Utils.subByteArray(plainRndB, (short) 12, (short) 15))
                    );
                    sidKey = new SecretKeySpec(sessionKey, "AES");
                } else {
                    // The 3DES key repeats rndA[0..3] + rndB[0..3] twice and leaves sidKey unset,
                    // so readData still refuses to run afterwards.
                    sessionKey = Utils.concatByteArray(
                            Utils.concatByteArray(
                                    Utils.subByteArray(rndA, (short) 0, (short) 3),
                                    Utils.subByteArray(plainRndB, (short) 0, (short) 3)),
                            Utils.concatByteArray(
                                    Utils.subByteArray(rndA, (short) 0, (short) 3),
                                    Utils.subByteArray(plainRndB, (short) 0, (short) 3))
                    );
                }
            } else {
                displayCardReadError();
            }
        } catch (Exception e) {
            displayCardReadError();
        }
        return ret;
    }

    /**
     * Packs the low 24 bits little-endian: 0x123456 becomes {0x56, 0x34, 0x12}. Higher bits are
     * discarded. The same packing is used for offsets and lengths.
     */
    private byte[] convertAppId(int appid) {
        byte[] appidbytes = new byte[3];
        appidbytes[2] = (byte) ((appid & 0xff0000) >> 16);
        appidbytes[1] = (byte) ((appid & 0x00ff00) >> 8);
        appidbytes[0] = (byte) ((appid & 0x0000ff) >> 0);
        return appidbytes;
    }


    /**
     * Returns len plaintext bytes or null. It needs a prior AES authCard, because both ciphers and
     * sidKey must be set.
     */
    private byte[] readData(int fileNo, int offset, int len, byte[] readKey) {
        byte[] ret = null;
        try {
            if (deCipher == null || enCipher == null || sidKey == null) {
                displayCardReadError();
                return ret;
            }
            byte[] command = Utils.hexStringToByteArray("BD");
            SecretKeySpec sksRead = new SecretKeySpec(readKey, "AES");
            String tmp = Integer.toHexString(fileNo).toUpperCase();
            // Command data is the file number byte, then a 3-byte offset and a 3-byte length, each
            // little-endian.
            byte[] data = Utils.concatByteArray(
                    Utils.hexStringToByteArray(fileNo < 0x10 ? "0" + tmp : tmp), Utils.concatByteArray(convertAppId(offset), convertAppId(len)));
            byte[] CMACipher = Utils.concatByteArray(command, data);

            // The CMAC over command and data becomes the next IV, and the encrypted reply is
            // decrypted with it.
            CMACipher = UtilsAES.CMAC(sessionKey, ivSpec.getIV(), CMACipher);
            ivSpec = new IvParameterSpec(CMACipher);

            CMACipher = wrapMessage(command[0], data);
            byte[] output = transmit(CMACipher);
            deCipher.init(Cipher.DECRYPT_MODE, sidKey, ivSpec);
            // Any reply whose last status byte is nonzero is rejected before decryption.
            if (output[output.length - 1] != 0) {
                displayCardReadError();
                return ret;
            }
            output = Utils.subByteArray(output, (short) 0, (short) (output.length - 3));

            output = deCipher.doFinal(output);

            //remove \0-padding and crc32
            byte[] payload = Utils.subByteArray(output, (short) 0, (short) (len - 1));
            // The decrypted block holds the payload, then four CRC bytes, then padding. With len
            // 20, the payload is bytes 0 to 19 and the CRC is bytes 20 to 23, inside a 32-byte
            // block.
            output = Utils.subByteArray(output, (short) len, (short) (len + 3));

            //check crc32
            if (Utils.hexDump(output).compareTo(Utils.hexDump(Utils.NXPcrc32(Utils.concatByteArray(payload, Utils.hexStringToByteArray("00"))))) != 0) {
                // Reached when the CRC32 of the payload plus a trailing zero byte differs from the
                // stored four bytes.
                displayCardReadError();
                return null;
            }
            ret = payload;
            UtilsAES.CMAC(sessionKey, ivSpec.getIV(), Utils.concatByteArray(ret, Utils.hexStringToByteArray("00")));
        } catch (Exception e) {
            displayCardReadError();
        }
        return ret;
    }

    /**
     * Success means the reply's second byte is zero. A null reply throws and is treated as
     * failure.
     */
    private boolean selectAppCard(int appid) {
        boolean success = false;
        try {
            byte[] tmpRes = null;
            tmpRes = wrapMessage(Byte.valueOf("5A", 16), convertAppId(appid));
            tmpRes = transmit(tmpRes);
            success = tmpRes[1] == 0;

        } catch (Exception e) {
        }
        return success;
    }

    /**
     * The UID reply comes in three frames. Each frame ending in 0xAF is followed by a 0xAF
     * continuation command, and the third frame must end in zero. Otherwise the method returns
     * null.
     */
    private byte[] getUID() {
        byte[] uid = null;
        try {
            byte[] tmpRes = null;
            tmpRes = wrapMessage(Byte.valueOf("60", 16), null);
            tmpRes = transmit(tmpRes);
            if (tmpRes[tmpRes.length - 1] == (byte) 0xAF) {
                Utils.subByteArray(tmpRes, (short) 0, (short) (tmpRes.length - 3));

                tmpRes = transmit(wrapMessage((byte) 0xAF, null));
                Utils.subByteArray(tmpRes, (short) 0, (short) (tmpRes.length - 3));

                if (tmpRes[tmpRes.length - 1] == (byte) 0xAF) {
                    tmpRes = transmit(wrapMessage((byte) 0xAF, null));
                    Utils.subByteArray(tmpRes, (short) 0, (short) (tmpRes.length - 3));

                    if (tmpRes[tmpRes.length - 1] == 0) {
                        // With the inclusive end index this takes bytes 0 to 6, a 7-byte UID.
                        uid = Utils.subByteArray(tmpRes, (short) 0, (short) (6));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            displayCardReadError();
        }
        return uid;
    }

    /**
     * Makes a blocking GET, so it must not run on the UI thread. A JSON result of 1 yields the
     * "readkey" hex string; any other result reports error 22.
     */
    private byte[] getCardReadKey(String url) {
        final String[] ret = new String[1];

        ANResponse response = AndroidNetworking.get(url).build().executeForJSONObject();
        if (response.isSuccess()) {
            try {
                JSONObject jsonobj = (JSONObject) response.getResult();
                int result = jsonobj.getInt("result");
                if (result == 1) {
                    ret[0] = jsonobj.getString("readkey");
                } else {
                    displayError(22);
                }
            } catch (JSONException e) {
            }
        }
        // Returns null when the request failed, the JSON could not be parsed, or the key was
        // absent or empty.
        return (ret.length > 0 && ret[0] != null && !ret[0].equals("")) ? Utils.hexStringToByteArray(Utils.addSpaces(ret[0])) : null;
    }


    /**
     * Runs on the UI thread before doInBackground starts.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        beginWork();
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        endWork();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            if (!isConnected()) {
                connect();
            }
            // If the connection still cannot be made, the read is skipped. endWork runs here and
            // again from onPostExecute.
            if (!isConnected()) {
                endWork();
                return null;
            }
            byte[] uidb = getUID();
            // cardReadSuccess gets the UID as hex text along with the raw bytes, which may be null
            // if getUID failed.
            cardReadSuccess(Utils.hexDump(uidb), uidb);
        } catch (Exception e) {
            e.printStackTrace();
            displayCardReadError();
        }
        // Runs even after an exception, so the task ends only when the subclass's removal wait
        // returns.
        checkRemove();
        return null;
    }


    public abstract void beginWork();

    public abstract void endWork();

    public abstract void checkRemove();

    public abstract void cardReadSuccess(String uidStr, byte[] data);
}
