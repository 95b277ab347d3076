/* Stand-in for the WebRTC Android library (org.webrtc): a camera capturer that can switch
   between the device's cameras. */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Only two of the library handler's camera event callbacks.
     */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onFirstFrameAvailable();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchHandler);
}
