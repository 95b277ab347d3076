/* Stand-in for the WebRTC Android library (org.webrtc): the receiver of one remote track, handed
   to PeerConnection.Observer.onAddTrack. */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public String id() {
        return track.id();
    }

    public MediaStreamTrack track() {
        return track;
    }

    @Override
    public String toString() {
        return "RtpReceiver[" + track.kind() + ":" + track.id() + "]";
    }
}
