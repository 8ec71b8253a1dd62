/*
 * Opens a full-screen scanner, decodes one barcode and hands its text back to the caller as the
 * activity result. The camera view is built in onCreate and started and stopped in onResume and
 * onPause, so the camera runs only while the screen is in front. If the user leaves without a
 * scan, no result is set here.
 */
package com.solneria.unipass.barcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * The camera screen that reads the card's barcode. It returns the code read under BarcodeObject
 * with RESULT_OK. The extras AutoFocus and UseFlash set up the camera.
 */
public class BarcodeCaptureActivity extends AppCompatActivity {
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    public static final String BarcodeObject = "Barcode";

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = new DecoratedBarcodeView(this);
        setContentView(barcodeView);
        // When the extras are absent, autofocus defaults to on and the torch to off.
        barcodeView.getBarcodeView().getCameraSettings().setAutoFocusEnabled(getIntent().getBooleanExtra(AutoFocus, true));
        if (getIntent().getBooleanExtra(UseFlash, false)) {
            barcodeView.setTorchOn();
        }
        // decodeSingle reports only the first code read, and codeRead then closes the screen.
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                codeRead(result.getText());
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }

    public void codeRead(String code) {
        setResult(RESULT_OK, new Intent().putExtra(BarcodeObject, code));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
