/*
 * Stand-in for Google Play services Vision (com.google.android.gms:play-services-vision, not served on Maven Central):
 * CameraSource, runs the back camera's preview on a surface and feeds each NV21 preview frame to
 * a Detector (android.hardware.Camera). Without a camera, start() throws IOException.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraSource {
    private final Detector<?> detector;
    private final boolean autoFocus;
    private final int requestedWidth;
    private final int requestedHeight;
    private Camera camera;

    private CameraSource(Builder b) {
        this.detector = b.detector;
        this.autoFocus = b.autoFocus;
        this.requestedWidth = b.width;
        this.requestedHeight = b.height;
    }

    public static class Builder {
        private final Detector<?> detector;
        private boolean autoFocus;
        private int width = 1024;
        private int height = 768;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            this.autoFocus = enabled;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        Camera c;
        try {
            c = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("camera not available", e);
        }
        if (c == null) {
            throw new IOException("no back camera");
        }
        Camera.Parameters params = c.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                if (best == null || Math.abs(s.width - requestedWidth) + Math.abs(s.height - requestedHeight)
                        < Math.abs(best.width - requestedWidth) + Math.abs(best.height - requestedHeight)) {
                    best = s;
                }
            }
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
        }
        if (autoFocus && params.getSupportedFocusModes() != null
                && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        c.setParameters(params);
        final Camera.Size size = c.getParameters().getPreviewSize();
        c.setPreviewDisplay(holder);
        // Unlike the Play services CameraSource, which passes frames to the detector on its own
        // processing thread and sets each frame's rotation, this stub runs detection inside the
        // preview callback and builds every frame with no rotation.
        c.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                if (data != null) {
                    detector.receiveFrame(new Frame(data, size.width, size.height));
                }
            }
        });
        c.startPreview();
        camera = c;
        return this;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
        detector.release();
    }
}
