/* Stand-in for the WebRTC Android library (org.webrtc): receives the frames of one capturer and
   hands them to the video tracks created on it. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource implements VideoCapturer.CapturerObserver {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    VideoSource() {
    }

    @Override
    public void onFrameCaptured(VideoRenderer.I420Frame frame) {
        if (!disposed) {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }
}
