/*
 * Small static helpers: one compares the running SDK level, the other tells a two-pane tablet
 * layout from a phone by smallest screen width.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Build;

public class Utils {

    public static class Device {
        /** True when the running SDK is at least level. */
        public static boolean apiLevelCheck(int level) {
            // For example, apiLevelCheck(21) is true on SDK 21 and above.
            return Build.VERSION.SDK_INT >= level;
        }
    }

    public static class Theming {
        /** True on a tablet's two-pane layout: smallest width 600dp or more. */
        public static boolean isPanesTablet(Context context) {
            return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }
    }
}
