/*
 * Camera shadow whose open fails just once per busy = true, since the flag is cleared before
 * throwing. It remembers each one-shot callback so that deliverOneShotFrame can clear it before
 * calling it.
 */
package com.pelrofen.stubs;

import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the host (Robolectric): its Camera.open never fails. On a device it throws a
 * RuntimeException when another app holds the camera or the permission is missing; busy = true
 * does that for the next open. The host also keeps a one-shot preview callback for every later
 * frame; deliverOneShotFrame gives it one frame, as a device does. Listed in
 * src/test/resources/robolectric.properties.
 */
@Implements(Camera.class)
public class ShadowBusyCamera extends ShadowCamera {

    public static boolean busy;

    private static Camera lastOpened;

    @RealObject
    private Camera realCamera;

    private volatile PreviewCallback oneShotCallback;

    @Implementation
    protected static Camera open(int cameraId) {
        if (busy) {
            busy = false;
            throw new RuntimeException("Fail to connect to camera service");
        }
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }

    /** The camera opened last (a screen's, for one that keeps it to itself). */
    public static Camera getLastOpened() {
        return lastOpened;
    }

    @Implementation
    protected void setOneShotPreviewCallback(PreviewCallback callback) {
        oneShotCallback = callback;
        super.setOneShotPreviewCallback(callback);
    }

    /**
     * Gives the frame to the one-shot callback, which it clears first. Returns false when no
     * callback waits for a frame.
     */
    public boolean deliverOneShotFrame(byte[] frame) {
        PreviewCallback callback = oneShotCallback;
        if (callback == null) {
            return false;
        }
        setOneShotPreviewCallback(null);
        callback.onPreviewFrame(frame, realCamera);
        return true;
    }
}
