/* Stand-in for the WebRTC Android library (org.webrtc): base of audio and video tracks (id,
   kind, enabled flag). */
package org.webrtc;

public abstract class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;
    volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public abstract String kind();

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /**
     * Only sets a flag; the library frees the native track.
     */
    public void dispose() {
        disposed = true;
    }

    @Override
    public String toString() {
        return kind() + ":" + id;
    }
}
