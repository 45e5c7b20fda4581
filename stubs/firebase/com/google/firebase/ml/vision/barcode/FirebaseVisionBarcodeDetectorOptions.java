/*
 * Stand-in for Firebase ML Kit Vision (see FirebaseVision). The app asks only for
 * FORMAT_ALL_FORMATS, which is what the detector reads.
 */
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcodeDetectorOptions {

    public static class Builder {
        /**
         * Ignores the formats, unlike ML Kit, which stores them.
         */
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions();
        }
    }
}
