/*
 * Exposes the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.talnora.android.followme.esopmw16;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talnora.android.followme.esopmw16.permission.C2D_MESSAGE";
    }
}
