/*
 * Binds the card-reading task to an IsoDep tag and the main activity. It passes raw commands to
 * the tag and turns a read UID into a card check. cardReadSuccess is called from the base task's
 * background thread, so its UI work goes through runOnUiThread. After the read, checkRemove waits
 * until the tag stops reporting a connection and then closes it, so the task stays busy while the
 * card is still held to the reader.
 */
package com.solneria.unipass.desfire;

import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.widget.Toast;

import com.solneria.unipass.MainActivity;
import com.solneria.unipass.MyToast;
import com.solneria.unipass.R;
import com.solneria.unipass.cardinfo.CardInfoPage;

public class DesfireEV1InternalReaderTask extends DesfireEV1ReaderTask {
    private IsoDep nfcTag;
    private MainActivity callingContext;

    /**
     * Error codes from the base task are dropped here, so the base class's displayCardReadError
     * and displayCardAwayError show nothing in this reader.
     */
    @Override
    public void displayError(int errorCode) {
    }

    @Override
    public void log(final String message) {
        callingContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(callingContext, "log4: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void cardReadSuccess(final String uidStr, final byte[] data) {
        callingContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CardInfoPage cardInfoPage = callingContext.getCardInfoPage();
                // The card check starts from the second pager child only when the card info page
                // exists. Otherwise the branch below may check the card on the first child.
                if (cardInfoPage != null && callingContext.viewPager != null && callingContext.getDisplayedChild() == 1) {
                    // With a missing or empty session id the card is not checked at all, and the
                    // user only sees an error toast.
                    if (callingContext.sid == null || callingContext.sid.equals("")) {
                        MyToast.makeText(callingContext, callingContext.getString(R.string.log_in_before_card_add), MyToast.Type.ERROR);
                    } else {
                        if (cardInfoPage.activeView == CardInfoPage.ActiveView.CARD_REGISTER) {
                            if (cardInfoPage.activeView != CardInfoPage.ActiveView.CARD_REGISTER) {
                                cardInfoPage.cardRegister();
                            }
                            // cardCheck runs 500 ms later on the main looper, after cardRegister
                            // may have switched the view. It receives the hex UID and session id
                            // as query fragments such as "&uid=" + uidStr and "&sid=" + sid.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    callingContext.cardCheck(null, null, "&uid=" + uidStr, null, "&sid=" + callingContext.sid);
                                }
                            }, 500);
                        } else {
                            if (cardInfoPage.activeView != CardInfoPage.ActiveView.CARD_REGISTER) {
                                cardInfoPage.cardRegister();
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    callingContext.cardCheck(null, null, "&uid=" + uidStr, null, "&sid=" + callingContext.sid);
                                }
                            }, 500);
                        }
                    }
                } else if (callingContext.cardRegisterAtFirst != null && callingContext.getDisplayedChild() == 0) {
                    // In the first-registration case no session id is sent, only the UID fragment.
                    callingContext.cardCheck(null, null, "&uid=" + uidStr, null, null);
                }
            }
        });
    }

    @Override
    public void beginWork() {
        System.out.println("nfc beginwork: ");
    }

    @Override
    public void endWork() {
        System.out.println("nfc endwork: ");
    }

    /**
     * Spins on isConnected without sleeping until the tag is gone, then closes it. The calling
     * background thread stays blocked the whole time.
     */
    @Override
    public void checkRemove() {
        // wait for card removal
        while (nfcTag != null && nfcTag.isConnected()) {
        }
        close();
    }

    @Override
    public byte[] transmit(byte[] command) {
        // If transceive throws, for example because the tag left the field, the result is null.
        // Callers then index it and fail inside their own try blocks.
        byte[] result = null;
        try {
            result = nfcTag.transceive(command);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public boolean isConnected() {
        return nfcTag.isConnected();
    }

    @Override
    public void connect() {
        try {
            // A failed connect is only printed. Callers check isConnected again afterwards to
            // decide whether to go on.
            nfcTag.connect();
        } catch (Exception e) {
            System.out.println("connect exception");
        }
    }

    @Override
    public void close() {
        try {
            nfcTag.close();
        } catch (Exception e) {
        }
    }

    public DesfireEV1InternalReaderTask(IsoDep nfcTag, MainActivity callingContext) {
        this.nfcTag = nfcTag;
        this.callingContext = callingContext;
    }
}
