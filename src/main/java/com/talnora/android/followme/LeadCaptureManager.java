/*
 * Records lead codes, scanned or typed into a dialog, as keys in the private "leads" preferences,
 * each mapped to its first capture time. Every attempt is reported with a localized message. An
 * empty or already stored code is refused without writing. When built for the scanner, every
 * attempt ends by resetting the status view and resuming the scan loop through the ScannerCallback
 * given to setDecoderCallback.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.talnora.android.followme.scanner.ScannerCallback;

/**
 * Captures badge codes as leads, each code once, kept on the device.
 */
public class LeadCaptureManager {
    private final Activity activity;
    private final ControlCallback control;
    private final boolean fromScanner;
    /**
     * Read only when fromScanner is true.
     */
    private ScannerCallback decoderCallback;

    /** fromScanner: the scanner resumes after each code. */
    public LeadCaptureManager(Activity activity, ControlCallback control, boolean fromScanner) {
        this.activity = activity;
        this.control = control;
        this.fromScanner = fromScanner;
    }

    public void setDecoderCallback(ScannerCallback callback) {
        decoderCallback = callback;
    }

    public void displayCodeEntryDialog() {
        final EditText codeField = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(SyncEngine.localizeString(activity, "Enter Code"))
                .setView(codeField)
                .setPositiveButton(SyncEngine.localizeString(activity, "Capture"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Trimmed, so a field holding only spaces counts as empty.
                                captureLead(codeField.getText().toString().trim());
                            }
                        })
                .setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
                .show();
    }

    public void captureLead(String code) {
        SharedPreferences leads = activity.getSharedPreferences("leads", Context.MODE_PRIVATE);
        if (code.isEmpty()) {
            control.displayMessage(SyncEngine.localizeString(activity, "leadCodeEmpty",
                    "Please enter a badge code."));
        } else if (leads.contains(code)) {
            control.displayMessage(SyncEngine.localizeString(activity, "leadAlreadyCaptured",
                    "This lead has already been captured."));
        } else {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate second scan of the same code is already refused.
            leads.edit().putLong(code, System.currentTimeMillis()).apply();
            control.displayMessage(SyncEngine.localizeString(activity, "leadCaptured",
                    "Lead captured."));
        }
        // Runs after refusals too, so one empty or duplicate code does not stop the scanner.
        if (fromScanner) {
            decoderCallback.resetStatusView();
            decoderCallback.continueScanning();
        }
    }
}
