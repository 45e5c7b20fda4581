/*
 * updateHistory takes a View visibility constant; BarcodeParser passes VISIBLE once a code has
 * been added to history.
 */
package com.talnora.android.followme.scanner;

/**
 * How BarcodeParser and LeadCaptureManager hand the scanner back its loop, history and status.
 */
public interface ScannerCallback {
    void continueScanning();

    void updateHistory(int visibility);

    void resetStatusView();
}
