/* Stand-in for the WebRTC Android library (org.webrtc): receives the result of
   PeerConnection.getStats on the stand-in's signaling thread. */
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
