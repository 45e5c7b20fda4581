/*
 * Lets helpers such as BarcodeParser, LeadCaptureManager, PanesURILauncher and ShellUtils reach
 * their screen without holding it. runOnUiThread lets background work, such as ShellUtils' fetch,
 * report back on the UI thread.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * What a screen offers the helpers that act for it: messages, screens, URIs and activities.
 */
public interface ControlCallback {
    Activity parentActivity();

    void openFragment(Fragment fragment);

    void displayMessage(String message);

    void launchUri(Uri uri, Callback callback, boolean shouldFetch);

    void runOnUiThread(Runnable r);

    void launchActivity(Intent i, boolean removeThis);
}
