/* Stand-in for the WebRTC Android library (org.webrtc): callbacks of createOffer/createAnswer and
   setLocalDescription/setRemoteDescription, delivered on the stand-in's signaling thread. */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
