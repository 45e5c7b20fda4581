/*
 * Receives whether a launch ended in success; BarcodeParser restarts scanning on false.
 */
package com.talnora.android.followme;

/**
 * Told when a URI launch is done.
 */
public interface Callback {
    void onComplete(boolean success);
}
