/*
 * Starts an ACTION_VIEW intent for the URI through the screen's launchActivity, keeping the
 * current screen. It reports the outcome to the callback exactly once: false with a message when
 * no app handles the URI, true otherwise.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URI with the app that handles it.
 */
public class PanesURILauncher {

    public static void launchUri(Activity activity, Uri uri, ControlCallback control,
            Callback callback) {
        try {
            control.launchActivity(new Intent(Intent.ACTION_VIEW, uri), false);
        } catch (ActivityNotFoundException e) {
            control.displayMessage(SyncEngine.localizeString(activity, "noAppForLink",
                    "No app can open this link."));
            callback.onComplete(false);
            return;
        }
        callback.onComplete(true);
    }
}
