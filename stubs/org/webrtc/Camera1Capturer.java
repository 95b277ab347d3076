/* Stand-in for the WebRTC Android library (org.webrtc): captures from an android.hardware.Camera
   device. The camera is opened, set to the closest preview size and started; the stand-in then
   emits a frame of that size every 1/fps s on its media thread (no pixels are read). */
package org.webrtc;

import android.hardware.Camera;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class Camera1Capturer implements CameraVideoCapturer {
    private final CameraEventsHandler eventsHandler;
    private int cameraIndex;
    private CapturerObserver observer;
    private Camera camera;
    private ScheduledFuture<?> frames;
    private int width, height, framerate;
    private boolean capturing;

    Camera1Capturer(int cameraIndex, CameraEventsHandler eventsHandler) {
        this.cameraIndex = cameraIndex;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public void initialize(CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(final int width, final int height, final int framerate) {
        PeerConnectionFactory.MEDIA.execute(PeerConnectionFactory.guarded(new Runnable() {
            @Override
            public void run() {
                Camera1Capturer.this.width = width;
                Camera1Capturer.this.height = height;
                Camera1Capturer.this.framerate = framerate;
                capturing = true;
                // Unlike the real capturer, no onCameraOpening event is raised before the camera
                // opens, and the observer never gets onCapturerStarted.
                openCamera();
            }
        }));
    }

    @Override
    public void stopCapture() throws InterruptedException {
        onMediaThread(new Runnable() {
            @Override
            public void run() {
                capturing = false;
                closeCamera();
            }
        });
    }

    @Override
    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        PeerConnectionFactory.MEDIA.execute(PeerConnectionFactory.guarded(new Runnable() {
            @Override
            public void run() {
                Camera1Capturer.this.width = width;
                Camera1Capturer.this.height = height;
                Camera1Capturer.this.framerate = framerate;
                if (capturing) {
                    closeCamera();
                    openCamera();
                }
            }
        }));
    }

    @Override
    public void switchCamera(final CameraSwitchHandler switchHandler) {
        PeerConnectionFactory.MEDIA.execute(PeerConnectionFactory.guarded(new Runnable() {
            @Override
            public void run() {
                int count = Camera.getNumberOfCameras();
                if (count < 2) {
                    if (switchHandler != null) {
                        switchHandler.onCameraSwitchError("No camera to switch to.");
                    }
                    return;
                }
                cameraIndex = (cameraIndex + 1) % count;
                if (capturing) {
                    closeCamera();
                    openCamera();
                }
                if (switchHandler != null) {
                    switchHandler.onCameraSwitchDone(Camera1Enumerator.info(cameraIndex).facing
                            == Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
            }
        }));
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void openCamera() {
        try {
            camera = Camera.open(cameraIndex);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = closest(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
            }
            camera.startPreview();
            final VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(
                    size == null ? width : size.width, size == null ? height : size.height,
                    Camera1Enumerator.info(cameraIndex).orientation);
            final boolean[] first = {true};
            // Each tick sends the same frame object with no pixel data, where the real capturer
            // hands over each preview frame from the camera; the period is 1000/fps ms rounded
            // down, so 30 fps gives 33 ms, and fps 0 counts as 1, giving 1000 ms.
            frames = PeerConnectionFactory.MEDIA.scheduleAtFixedRate(PeerConnectionFactory.guarded(new Runnable() {
                @Override
                public void run() {
                    if (first[0] && eventsHandler != null) {
                        eventsHandler.onFirstFrameAvailable();
                    }
                    first[0] = false;
                    if (observer != null) {
                        observer.onFrameCaptured(frame);
                    }
                }
            }), 0, 1000 / Math.max(1, framerate), TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            closeCamera();
            if (eventsHandler != null) {
                eventsHandler.onCameraError("Failed to open camera " + cameraIndex + ": " + e.getMessage());
            }
        }
    }

    private Camera.Size closest(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                        < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                    best = size;
                }
            }
        }
        return best;
    }

    /**
     * No onCameraClosed event is raised here, unlike the real capturer.
     */
    private void closeCamera() {
        if (frames != null) {
            frames.cancel(false);
            frames = null;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Runs task on the media thread and waits for it, as the camera is only used there. */
    private static void onMediaThread(Runnable task) throws InterruptedException {
        if (Thread.currentThread() == PeerConnectionFactory.mediaThread) {
            task.run();
            return;
        }
        try {
            PeerConnectionFactory.MEDIA.submit(task).get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
