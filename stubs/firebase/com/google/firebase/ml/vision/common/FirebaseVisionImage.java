/*
 * Stand-in for Firebase ML Kit Vision (see FirebaseVision): a frame's luminance (the Y plane),
 * turned clockwise by the given quarter turns so that the code stands upright.
 */
package com.google.firebase.ml.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {
    private byte[] luminance;
    private int width;
    private int height;

    private FirebaseVisionImage(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    /**
     * Keeps only the Y plane, so colour is dropped, unlike ML Kit's image, which wraps the whole
     * media image.
     */
    public static FirebaseVisionImage fromMediaImage(Image image, int rotation) {
        Image.Plane plane = image.getPlanes()[0];
        int w = image.getWidth();
        int h = image.getHeight();
        ByteBuffer buffer = plane.getBuffer();
        byte[] y = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                y[row * w + col] = buffer.get(row * plane.getRowStride() + col * plane.getPixelStride());
            }
        }
        FirebaseVisionImage result = new FirebaseVisionImage(y, w, h);
        for (int turn = 0; turn < rotation; turn++) {
            result.turnClockwise();
        }
        return result;
    }

    private void turnClockwise() {
        byte[] turned = new byte[luminance.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                turned[col * height + (height - 1 - row)] = luminance[row * width + col];
            }
        }
        luminance = turned;
        int w = width;
        width = height;
        height = w;
    }

    public byte[] getLuminance() {
        return luminance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
