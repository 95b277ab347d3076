/*
 * Wraps one WebRTC camera capturer. The static factories choose the camera2 or camera1 API, search
 * that API's devices for a capturer, and throw when none opens. The instance forwards capture
 * start and stop, format changes and camera switching to the capturer it owns, and builds a video
 * source from it. Disposal is guarded by an atomic flag so the capturer is released at most once,
 * with the finalizer as a backstop when dispose was never called.
 */
package com.selnevio.kahuna.webrtc.lib;

import android.content.Context;

import com.selnevio.kahuna.util.Resolution;

import io.reactivex.annotations.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSource;

import timber.log.Timber;

/**
 * Facade for the camera video capturer, ties to proper dispose
 * and performs some convenience methods
 */

public class VideoCapturerWrapper {

    // Video capturer
    private final CameraVideoCapturer videoCapturer;
    /**
     * Moves from false to true exactly once in dispose, so repeated or concurrent calls release
     * the capturer only once.
     */
    private final AtomicBoolean disposed = new AtomicBoolean();

    private VideoCapturerWrapper(CameraVideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    // TODO: throw explicit exception
    public static VideoCapturerWrapper create() {
        CameraVideoCapturer videoCapturer = createVideoCapturer();
        if (videoCapturer == null) {
            // A null capturer is never wrapped, so every instance holds a non-null capturer and
            // its methods need no null checks.
            throw new RuntimeException("VideoCapturerWrapper: Failed to open capturer");
        }
        return new VideoCapturerWrapper(videoCapturer);
    }

    public static VideoCapturerWrapper create(Context context) {
        CameraVideoCapturer videoCapturer;

        // Camera2 is used only when the context reports support for it; otherwise this falls back
        // to camera1, and both paths end in the same null check.
        if (Camera2Enumerator.isSupported(context)) {
            videoCapturer = createCamera2Capturer(context);
        } else {
            videoCapturer = createVideoCapturer();
        }
        if (videoCapturer == null) {
            throw new RuntimeException("VideoCapturerWrapper: Failed to open capturer");
        }

        return new VideoCapturerWrapper(videoCapturer);
    }

    private static CameraVideoCapturer createCamera2Capturer(Context context) {
        Timber.d("Creating capturer using camera2 API.");
        CameraEnumerator enumerator = new Camera2Enumerator(context);
        CameraVideoCapturer videoCapturer = createCameraCapturer(enumerator);

        if (videoCapturer == null) {
            Timber.e("Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    private static CameraVideoCapturer createVideoCapturer() {
        CameraEnumerator enumerator;
        Timber.d("Creating capturer using camera1 API.");
        enumerator = new Camera1Enumerator(false);

        CameraVideoCapturer videoCapturer = createCameraCapturer(enumerator);

        if (videoCapturer == null) {
            Timber.e("Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    /**
     * Makes two passes over the same device names: front-facing devices first, then all others. In
     * each pass the first device whose createCapturer returns non-null wins. For example, with
     * devices back0 and front1, front1 is returned; if its capturer comes back null, back0 is
     * tried next.
     */
    private static CameraVideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Timber.d("Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Timber.d("Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Timber.d("Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Timber.d("Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Reached when the list is empty or every device failed; the create methods turn this null
        // into a RuntimeException.
        return null;
    }

    public void startCapture(int w, int h, int fps) {
        videoCapturer.startCapture(w, h, fps);
    }

    public void stopCapture() throws InterruptedException {
        videoCapturer.stopCapture();
    }

    /**
     * The source is tied to this capturer, so it should be created before dispose releases the
     * capturer.
     */
    public VideoSource createVideoSource(PeerConnectionFactory peerConnectionFactory) {
        return peerConnectionFactory.createVideoSource(videoCapturer);
    }


    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler switchHandler) {
        videoCapturer.switchCamera(switchHandler);
    }

    /**
     * Ask WebRTC to change the camera to another capture request
     *
     * @param request the custom format to capture
     */
    public void changeCaptureFormat(@NonNull Resolution request) {
        Timber.d("Asking WebRTC to change camera format to %s x %s, with framerate %s", request.WIDTH, request.HEIGHT, request.FPS);
        videoCapturer.changeCaptureFormat(request.WIDTH, request.HEIGHT, request.FPS);
    }


    /**
     * Returns true only for the call that actually released the capturer. Later calls return false
     * and do nothing, so both the owner and the finalizer can call this.
     */
    public boolean dispose() {
        boolean wasDisposed = false;
        // If not disposed already
        if (disposed.compareAndSet(false, true)) {
            videoCapturer.dispose();
            wasDisposed = true;
        }
        return wasDisposed;
    }

    @Override
    protected void finalize() throws Throwable {
        // A true result here means no explicit dispose happened before garbage collection.
        if (dispose()) {
            Timber.w("VideoCapturerWrapper was disposed in finalizer instead of explicit dispose() called!");
        }
        super.finalize();

    }
}
