/*
 * Drives the older android.hardware.Camera API, choosing the first front-facing camera and showing
 * its preview on a SurfaceView. initCamera registers the holder callbacks and opens the camera;
 * the surface callbacks then attach the preview, size it and start or stop it. getImage answers
 * with a null image at once, and getRotationCompensation always returns 0.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraControllerLegacy extends CameraApi implements SurfaceHolder.Callback {
	public static final String TAG = "CameraControllerLegacy";
	private Camera mCamera;
	/**
	 * Holds -1 after initCamera when no front-facing camera exists, which keeps initCamera and
	 * start from opening anything.
	 */
	private int cameraId = 0;
    SurfaceHolder mHolder;
    SurfaceView mSurfaceView;
    ImageCallback mImageCallback;

    PictureCallback mPictureCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

        }
    };

    public void initCamera(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // A negative id means no front-facing camera was found, so mCamera stays null and every
        // callback below does nothing.
        cameraId = findFrontFacingCamera();
        if(cameraId >= 0){
            mCamera = Camera.open(cameraId);
        }
    }

    public void start() {
        // Reopens the camera only if stop released it, so calling start twice does not open it
        // again.
        if(cameraId >= 0 && mCamera == null)
            mCamera = Camera.open(cameraId);
    }

    public void stop() {
        if(mCamera != null){
           mCamera.release();        // release the camera for other applications
           mCamera = null;
       }
    }

    public void getImage(ImageCallback callback) {
        this.mImageCallback = callback;
        mImageCallback.onImageAvailable(this, null);
    }

    private int findFrontFacingCamera() {
        // Stays -1 when no camera reports front facing; the first match wins.
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if(mCamera != null){
                mCamera.setPreviewDisplay(mHolder);
            }
        }
        catch(IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if(mCamera != null){
            Camera.Parameters parameters = mCamera.getParameters();
            // The preview size is the supported size closest to the surface's current dimensions.
            Camera.Size best = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (best == null || Math.abs(size.width - w) + Math.abs(size.height - h)
                        < Math.abs(best.width - w) + Math.abs(best.height - h)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        }
        
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if(mCamera != null){
            mCamera.stopPreview();
        }
    }

    public int getRotationCompensation(Activity activity) {
        return 0;
    }
}
