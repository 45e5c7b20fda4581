/*
 * Puts either camera behind one lifecycle: initCamera binds a preview surface, start and stop run
 * it, getImage hands one frame to an ImageCallback, and getRotationCompensation gives a rotation
 * for the activity.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.media.Image;
import android.view.SurfaceView;

/**
 * A camera the scanner asks for frames: camera2 (CameraController) or the older API
 * (CameraControllerLegacy).
 */
public abstract class CameraApi {

    public interface ImageCallback {
        void onImageAvailable(CameraApi camera, Image image);
    }

    public abstract void initCamera(SurfaceView surfaceView);

    public abstract void start();

    public abstract void stop();

    public abstract void getImage(ImageCallback callback);

    public abstract int getRotationCompensation(Activity activity);
}
