/* Stand-in for the WebRTC Android library (org.webrtc): the camera2 path is not modelled, so it
   reports itself unsupported and lists the same android.hardware.Camera devices. */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    /**
     * Always false here; the library checks the device's camera2 support level.
     */
    public static boolean isSupported(Context context) {
        return false;
    }
}
