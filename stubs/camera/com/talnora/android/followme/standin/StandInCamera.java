/*
 * Stand-in for the camera hardware, on Robolectric's camera shadows: a back camera (camera2) and
 * a front camera (android.hardware.Camera) pointed at a picture, the scene. Each still capture
 * puts into the ImageReader that the request targets a YUV_420_888 frame of the reader's size made
 * from the scene's luminance (the scene fitted in, on white; no scene: all white). The shadows
 * below fill where Robolectric falls short; they are listed in robolectric.properties.
 */
package com.talnora.android.followme.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public class StandInCamera {
    private static BufferedImage scene;
    private static final Map<ImageReader, byte[]> frames = new WeakHashMap<>();

    /** Registers the back and front cameras, pointed at the scene (null: a blank scene). */
    public static void install(BufferedImage picture) {
        scene = picture;
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(back);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080))
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        shadowOf((CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /** The preview surface created and sized, as the window system would. */
    public static void showSurface(SurfaceView view, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(ImageFormat.YUV_420_888, width, height);
    }

    /** The scene's luminance fitted into a frame of width x height, on white. */
    static byte[] luminance(int width, int height) {
        byte[] y = new byte[width * height];
        Arrays.fill(y, (byte) 255);
        if (scene == null) {
            return y;
        }
        double scale = Math.min((double) width / scene.getWidth(), (double) height / scene.getHeight());
        int left = (int) (width - scene.getWidth() * scale) / 2;
        int top = (int) (height - scene.getHeight() * scale) / 2;
        for (int row = top; row < height - top; row++) {
            for (int col = left; col < width - left; col++) {
                int rgb = scene.getRGB(Math.min(scene.getWidth() - 1, (int) ((col - left) / scale)),
                        Math.min(scene.getHeight() - 1, (int) ((row - top) / scale)));
                y[row * width + col] = (byte) ((((rgb >> 16) & 255) * 299
                        + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000);
            }
        }
        return y;
    }

    /** Robolectric's posts the session to the handler given, which the app leaves null. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class ShadowDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(java.util.List<Surface> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback,
                    handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** A still capture fills the target ImageReaders with a frame, then completes. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowSession extends ShadowCameraCaptureSessionImpl {
        @RealObject CameraCaptureSessionImpl session;

        /**
         * Returns a fixed 1 for every capture and passes a null result to onCaptureCompleted,
         * unlike camera2, which returns a new sequence id per capture and hands over a
         * TotalCaptureResult.
         */
        @Implementation
        @Override
        protected int capture(final CaptureRequest request,
                final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) {
                if (target == null || !target.getClass().getName().startsWith(
                        ShadowImageReader.class.getName())) {
                    continue;
                }
                ImageReader reader = ReflectionHelpers.getField(
                        ReflectionHelpers.getField(target, "this$0"), "imageReader");
                frames.put(reader, luminance(reader.getWidth(), reader.getHeight()));
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
            if (callback != null) {
                (handler != null ? handler : new Handler(Looper.myLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCaptureCompleted(session, request, null);
                    }
                });
            }
            return 1;
        }

        /**
         * Does nothing here, whereas camera2's abortCaptures discards pending and in-progress
         * captures.
         */
        @Implementation
        protected void abortCaptures() {
        }
    }

    /** The planes of a frame: Y from the capture, U and V neutral. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowFrame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Image image;

        @Implementation
        protected Image.Plane[] getPlanes() throws ClassNotFoundException {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            int w = reader.getWidth();
            // The U and V planes are always 128, unlike a real camera frame, whose chroma follows
            // the scene.
            byte[] chroma = new byte[(w / 2) * (reader.getHeight() / 2)];
            Arrays.fill(chroma, (byte) 128);
            return new Image.Plane[] {plane(w, frames.get(reader)), plane(w / 2, chroma),
                    plane(w / 2, chroma.clone())};
        }

        private Image.Plane plane(int rowStride, byte[] data) throws ClassNotFoundException {
            return ReflectionHelpers.callConstructor(
                    Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane")
                            .asSubclass(Image.Plane.class),
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, rowStride), ClassParameter.from(int.class, 1),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(data)));
        }
    }
}
