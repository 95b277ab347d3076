/* Stand-in for the WebRTC Android library (org.webrtc): the microphone source; nothing is
   recorded, it only keeps the constraints it was created with. */
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
    }
}
