/* Stand-in for the WebRTC Android library (org.webrtc): an audio track; no audio is processed,
   the playout volume is kept. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return "audio";
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    double volume() {
        return volume;
    }
}
