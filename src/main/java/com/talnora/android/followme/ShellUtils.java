/*
 * Checks a show code's URI with an HTTP GET on a new thread, and only then launches it on the UI
 * thread through PanesURILauncher. Any status below 400 counts as reachable. A status of 400 or
 * above, or an I/O error, makes the screen show a localized failure message and report false.
 * Either way the callback hears back once, on the UI thread.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a show code's URI (an HTTP GET off the UI thread) and then launches it; a failed fetch
 * gets a message instead.
 */
public class ShellUtils {
    public static final String TAG = "ShellUtils";

    public static void launchUri(final Activity activity, final ControlCallback control,
            final Uri uri, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    int status = c.getResponseCode();
                    // Only the status matters, so the body stream is closed unread. getErrorStream
                    // may return null when there is no body, hence the null check.
                    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                    if (in != null) {
                        in.close();
                    }
                    c.disconnect();
                    Log.d(TAG, "Fetched " + uri + ": " + status);
                    if (status < 400) {
                        control.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PanesURILauncher.launchUri(activity, uri, control, callback);
                            }
                        });
                        // Returning here skips the failure path below, which both bad statuses and
                        // caught exceptions fall through to.
                        return;
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Fetch failed: " + uri, e);
                }
                // The text is looked up on the background thread; only showing it and calling back
                // need the UI thread.
                final String message = SyncEngine.localizeString(activity, "showCodeFetchFailed",
                        "The show could not be loaded.");
                control.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        control.displayMessage(message);
                        callback.onComplete(false);
                    }
                });
            }
        }).start();
    }
}
