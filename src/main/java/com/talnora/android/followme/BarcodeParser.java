/*
 * Routes each decoded code by mode. In lead-capture mode the raw display value goes straight to
 * LeadCaptureManager, which must be set before mode 3 is used. Otherwise the value is parsed as a
 * URI and refused with a message unless it is an http(s) link or smart-source scanning is on.
 * Accepted values are added to QRHistoryFragment's history outside product mode, then either
 * launched through ControlCallback.launchUri or shown as a message. The scanner's loop stays
 * paused only while a link launch succeeds; every other outcome resumes it.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.talnora.android.followme.scanner.ScannerCallback;

/**
 * Acts on a decoded code by mode: 0 default, 1 product, 2 open show, 3 lead capture. A link
 * (http or https) is the app's own code form; other text is taken only with allowSmartSourceScan.
 */
public class BarcodeParser {
    private final Activity activity;
    private final ScannerCallback scanner;
    private final ControlCallback control;
    private boolean allowSmartSourceScan = false;
    private LeadCaptureManager leadCaptureManager;
    private int mode = 0;

    public BarcodeParser(Activity activity, ScannerCallback scanner, ControlCallback control) {
        this.activity = activity;
        this.scanner = scanner;
        this.control = control;
    }

    public void allowSmartSourceScan(boolean allow) {
        allowSmartSourceScan = allow;
    }

    public void setLeadCaptureManager(LeadCaptureManager manager) {
        leadCaptureManager = manager;
    }

    public void setMode(int mode) {
        this.mode = mode;
        scanner.resetStatusView();
    }

    public void parse(FirebaseVisionBarcode barcode) {
        String value = barcode.getDisplayValue();
        // Mode 3 skips the link check and the history, so any text, link or not, is taken as a
        // lead code.
        if (mode == 3) {
            leadCaptureManager.captureLead(value);
            return;
        }
        Uri uri = Uri.parse(value);
        boolean link = "http".equalsIgnoreCase(uri.getScheme())
                || "https".equalsIgnoreCase(uri.getScheme());
        if (!link && !allowSmartSourceScan) {
            control.displayMessage(SyncEngine.localizeString(activity, "unsupportedCode",
                    "This code is not supported."));
            resumeScanning();
            return;
        }
        // Default and open-show modes, the screens that show History, keep what they take.
        if (mode != 1) {
            QRHistoryFragment.addToHistory(activity, value);
            scanner.updateHistory(View.VISIBLE);
        }
        if (link) {
            // shouldFetch is true only in open-show mode (2). On a failed launch the scan loop
            // restarts; on success it stays paused and only the status view is reset.
            control.launchUri(uri, new Callback() {
                @Override
                public void onComplete(boolean success) {
                    scanner.resetStatusView();
                    if (!success) {
                        scanner.continueScanning();
                    }
                }
            }, mode == 2);
        } else {
            control.displayMessage(value);
            resumeScanning();
        }
    }

    /**
     * Both calls are paired on every non-link path, so the status view never shows a stale result
     * while scanning resumes.
     */
    private void resumeScanning() {
        scanner.resetStatusView();
        scanner.continueScanning();
    }
}
