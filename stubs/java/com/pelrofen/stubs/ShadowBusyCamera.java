package com.pelrofen.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the host (Robolectric): its Camera.open never fails. On a device it throws a
 * RuntimeException when another app holds the camera or the permission is missing; busy = true
 * does that for the next open. Listed in src/test/resources/robolectric.properties.
 */
@Implements(Camera.class)
public class ShadowBusyCamera extends ShadowCamera {

    public static boolean busy;

    @Implementation
    protected static Camera open(int cameraId) {
        if (busy) {
            busy = false;
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }
}
