/*
 * Reads values that sync stores under prefixed keys in the private "sync" preferences.
 * localizeString resolves a key to its translation, falling back to a default and then to the key
 * itself. It then expands %%term%% placeholders one level deep, each through its own "string."
 * entry; replaced text is not scanned again.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what the app's sync stored on the device: features ("feature." + name), whether this is
 * an exhibitor device ("exhibitorDevice") and translations ("string." + key).
 */
public class SyncEngine {
    public static final String PREFS = "sync";
    /**
     * Lazy, so "%%a%% and %%b%%" yields the two terms a and b, not one term spanning both.
     */
    private static final Pattern TERM = Pattern.compile("%%(.+?)%%");

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
        return prefs(ctx).getBoolean("feature." + name, defaultValue);
    }

    public static boolean isExhibitorDevice(Context ctx) {
        return prefs(ctx).getBoolean("exhibitorDevice", false);
    }

    public static String localizeString(Context ctx, String key) {
        return localizeString(ctx, key, null);
    }

    /**
     * The stored translation of key, else defaultValue, else key; each %%term%% in it is replaced
     * by the term's translation, or the term itself.
     */
    public static String localizeString(Context ctx, String key, String defaultValue) {
        // With key "Capture" and nothing stored or given, the result is "Capture". A stored "Scan
        // %%Badge%%" with "string.Badge" set to "Ticket" becomes "Scan Ticket".
        String text = prefs(ctx).getString("string." + key, defaultValue != null ? defaultValue : key);
        Matcher m = TERM.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String term = prefs(ctx).getString("string." + m.group(1), m.group(1));
            // quoteReplacement keeps a $ or \ in a translation literal, so it is not read as a
            // group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(term));
        }
        return m.appendTail(sb).toString();
    }
}
