/* Stand-in for the WebRTC Android library (org.webrtc): a frame producer that a VideoSource is
   attached to through initialize. */
package org.webrtc;

public interface VideoCapturer {
    interface CapturerObserver {
        void onFrameCaptured(VideoRenderer.I420Frame frame);
    }

    void initialize(CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();
}
