/*
 * Stand-in for Google Play services Vision (com.google.android.gms:play-services-vision, not served on Maven Central):
 * Frame, one NV21 camera preview image handed to a Detector.
 */
package com.google.android.gms.vision;

public class Frame {
    final byte[] nv21;
    final int width;
    final int height;

    Frame(byte[] nv21, int width, int height) {
        this.nv21 = nv21;
        this.width = width;
        this.height = height;
    }

    public byte[] getNv21() {
        return nv21;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
