/*
 * Drives a camera2 back-facing camera that shows a live preview on a SurfaceView and captures
 * single still frames into an ImageReader on request. initCamera must run first to hook the holder
 * callbacks and fetch the CameraManager; start then picks a camera, sizes the reader and opens the
 * device. Device opening and surface readiness arrive as independent callbacks that each post a
 * message to mHandler, and handleMessage builds the capture session once both have happened.
 * getImage pauses the repeating preview, fires one still capture into the reader, and
 * onImageAvailable hands the frame to the stored ImageCallback while the preview is restarted.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(21)
public class CameraController extends CameraApi implements Handler.Callback, SurfaceHolder.Callback,
        ImageReader.OnImageAvailableListener {
	public static final String TAG = "CameraController";
    CameraManager mCameraManager;
    CameraDevice mCameraDevice;
    CameraCaptureSession mCaptureSession;
    CameraDevice.StateCallback mStateCallback;
    SurfaceHolder mHolder;
    Surface mCameraSurface;
    HandlerThread mBackgroundThread;
    Handler mHandler;
    CameraCharacteristics mCharacteristics;
    ImageReader mImageReader;
    Context ctx;
    ImageCallback mImageCallback;


    /**
     * Set by surfaceChanged and cleared by surfaceDestroyed; one of the two conditions
     * handleMessage waits for before configuring.
     */
    boolean mSurfaceCreated = false;
    /**
     * Guards against building a second capture session for the same open device; stop clears it so
     * the next opened device gets configured again.
     */
    boolean mIsCameraConfigured = false;
    /**
     * Used both to look up supported output sizes and to create the ImageReader, so the chosen
     * size is one the camera offers in this format.
     */
    int mImageFormat;

    private static final int MSG_CAMERA_OPENED = 1;
    private static final int MSG_SURFACE_READY = 2;

    /**
     * Maps a display rotation constant to a base angle in degrees, consumed by
     * getRotationCompensation.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    public CameraController(Context ctx) {
        this.ctx = ctx;
        // Handler(Callback) binds to the constructing thread's Looper, so handleMessage and
        // configureCamera run on that thread.
        mHandler = new Handler(this);
        mImageFormat = ImageFormat.YUV_420_888;
    }

    public CameraController(Context ctx, int imageFormat) {
        this.ctx = ctx;
        mHandler = new Handler(this);
        mImageFormat = imageFormat;
    }

    public void initCamera(SurfaceView surfaceView) {
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);

        // The camera service reports the opened device asynchronously; onOpened stores it and
        // posts MSG_CAMERA_OPENED so configuration happens through the same path as surface
        // readiness.
        mStateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice cameraDevice) {
                mCameraDevice = cameraDevice;
                mHandler.sendEmptyMessage(MSG_CAMERA_OPENED);
                Log.d(TAG, "Camera opened");
            }

            @Override
            public void onDisconnected(CameraDevice cameraDevice) {
                Log.d(TAG, "Camera disconnected");
            }

            @Override
            public void onError(CameraDevice cameraDevice, int i) {
                Log.d(TAG, "Camera error: " + i);
            }
        };

        mCameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
    }

    public void start() {
        try {
            // The loop stops at the first camera whose lens faces back; if none does, no reader is
            // made and no device is opened.
            String[] cameraIds = mCameraManager.getCameraIdList();
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                if (characteristics == null) {
                    continue;
                }
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraMetadata.LENS_FACING_BACK) {
                    mCharacteristics = characteristics;

                    // Reader size starts at 480x360 and is replaced by half the optimum size only
                    // when both halves exceed it; with an optimum of 1280x720, halves are 640x360,
                    // and 360 is not above 360, so 480x360 is kept.
                    int width = 480;
                    int height = 360;
                    Size size = getOptimumScanSize(mCharacteristics);
                    if (size != null) {
                        int testWidth = size.getWidth() / 2;
                        int testHeight = size.getHeight() / 2;
                        if (testWidth > 480 && testHeight > 360) {
                            width = testWidth;
                            height = testHeight;
                        }
                    }

                    // The reader buffers at most five images, so each Image passed on must be
                    // closed before further ones can be acquired.
                    mImageReader = ImageReader.newInstance(width, height, mImageFormat, 5);
                    mImageReader.setOnImageAvailableListener(this, new Handler());

                    mCameraManager.openCamera(id, mStateCallback, new Handler());

                    break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

    }

    public void stop() {
        try {
            // The session is stopped and closed before the device so no repeating request is left
            // targeting surfaces of a closing device.
            if (mCaptureSession != null) {
                mCaptureSession.stopRepeating();
                mCaptureSession.close();
                mCaptureSession = null;
            }
            mIsCameraConfigured = false;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        finally {
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
                mCaptureSession = null;
            }
            // start() makes a new reader, so this one is closed.
            if (mImageReader != null) {
                mImageReader.close();
            }
        }
    }

    /**
     * The callback is stored before any check so onImageAvailable can reach it later; with no open
     * device the callback is invoked at once with a null image.
     */
    public void getImage(ImageCallback callback) {
        mImageCallback = callback;

        if(mCameraDevice == null) {
            callback.onImageAvailable(this, null);
            return;
        }

        try {
                // Create a CaptureRequest for taking a still image
                final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                // Only the reader surface is targeted, so the still frame reaches onImageAvailable
                // rather than the preview.
                captureBuilder.addTarget(mImageReader.getSurface());

                // Create a capture callback that restarts the preview
                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                        // Once the still capture completes, the listener is set again and the
                        // repeating preview is restarted on the existing session.
                        mImageReader.setOnImageAvailableListener(CameraController.this, new Handler());
                        createPreview();
                    }
            };

            // Capture the image
            if (mCaptureSession != null) {
                // The repeating preview and any in-flight captures are cancelled first so the
                // single still request runs on its own.
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
                mCaptureSession.capture(captureBuilder.build(), captureCallback, null);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Surface readiness and device opening can arrive in either order, so both messages run
        // the same check and whichever comes last triggers configuration.
        switch(message.what) {
            case MSG_CAMERA_OPENED:
            case MSG_SURFACE_READY:
                if (mSurfaceCreated && mCameraDevice != null && !mIsCameraConfigured)
                    configureCamera();
                break;
        }

        return true;
    }

    /**
     * acquireLatestImage returns the newest buffered frame and discards older ones; the image and
     * any exception from the callback are handled here without rethrowing.
     */
    public void onImageAvailable(ImageReader reader) {
        Log.d(TAG, "Image available");
        try{
            if(mImageCallback != null)
                mImageCallback.onImageAvailable(this, reader.acquireLatestImage());
        }catch(Exception e){ e.printStackTrace();}
    }

    private void configureCamera() {
        // Every surface a later request targets must be in the session, so the preview surface and
        // the reader surface are both registered here.
        List<Surface> surfacesList = new ArrayList<Surface>();
        surfacesList.add(mCameraSurface);
        surfacesList.add(mImageReader.getSurface());//add our surface to list
        try {
            // Session creation completes asynchronously in CaptureSessionListener, which stores
            // the session and starts the preview.
            mCameraDevice.createCaptureSession(surfacesList, new CaptureSessionListener(), null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        mIsCameraConfigured = true;
    }

    protected void createPreview() {
        try {
            if (null == mCameraDevice) {
                return;
            }
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mCameraSurface);
            // The repeating request targets only the preview surface, so the reader receives
            // frames only from getImage's still capture; mCaptureSession must already be set by
            // onConfigured.
            mCaptureSession.setRepeatingRequest(builder.build(), null, null);
        } catch(CameraAccessException e) {
            Log.d(TAG, "Unable to setup preview");
            e.printStackTrace();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The surface is recorded here, but readiness is signalled only from surfaceChanged, which
        // follows creation once the surface has a size.
        mCameraSurface = holder.getSurface();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mCameraSurface = holder.getSurface();
        mSurfaceCreated = true;
        mHandler.sendEmptyMessage(MSG_SURFACE_READY);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
    }

    public int getRotationCompensation(Activity activity) {
        int deviceRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Sums the display base angle, the sensor orientation and 270, then wraps; for ROTATION_0
        // (90) and a sensor orientation of 90, 450 % 360 gives 90, returned as 1.
        int rotationCompensation = (ORIENTATIONS.get(deviceRotation) + mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) + 270) % 360;

        // The result is the number of quarter turns, 0 to 3; any angle that is not a multiple of
        // 90 is logged and treated as 0.
        switch(rotationCompensation) {
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            case 0:
                return 0;
            default:
                Log.e(TAG, "Bad rotation value: " + rotationCompensation);
                return 0;
        }
    }

    /**
     * Prefers the narrowest size whose width reaches the target, else a size whose height does,
     * else the first listed; for 640x480, 1920x1080, 1280x720 it moves 640x480 to 1920x1080, then
     * to 1280x720 because 1280 is narrower.
     */
    protected Size getOptimumScanSize(CameraCharacteristics characteristics) {
        StreamConfigurationMap configs = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size optimal = null;
        Size[] sizes = configs.getOutputSizes(mImageFormat);
        int target = 1156;
        for (Size size : sizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            if(optimal != null) {
                int oWidth = optimal.getWidth();
                if(width >= target) {
                    // An already chosen wide-enough size is kept unless the new one is narrower.
                    if(oWidth >= target && width >= oWidth)
                        continue;
                    else {
                        optimal = size;
                        continue;
                    }
                } else if(height >= target && oWidth < target){
                    optimal = size;
                    continue;
                } else {
                    continue;
                }
            } else {
                optimal = size;
            }
        }

        return optimal;
    }

    private class CaptureSessionListener extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            Log.d(TAG, "Session configured");
            // The session is stored before createPreview because that method issues its repeating
            // request through mCaptureSession.
            mCaptureSession = cameraCaptureSession;
            createPreview();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            Log.d(TAG, "Session configure failed");
        }
    }
}
