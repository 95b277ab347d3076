/* Stand-in for the WebRTC Android library (org.webrtc): the cameras android.hardware.Camera
   reports (getNumberOfCameras / getCameraInfo); no camera means no device names. */
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator() {
        this(true);
    }

    /**
     * The flag is ignored here; the WebRTC library keeps it and has its capturers deliver frames
     * as textures when it is true.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = deviceName(i);
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return info(index(deviceName)).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return info(index(deviceName)).facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        int index = index(deviceName);
        return index < 0 || index >= Camera.getNumberOfCameras()
                ? null : new Camera1Capturer(index, eventsHandler);
    }

    static Camera.CameraInfo info(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info;
    }

    static String deviceName(int index) {
        Camera.CameraInfo info = info(index);
        return "Camera " + index + ", Facing "
                + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                + ", Orientation " + info.orientation;
    }

    /** The camera index in a name made by deviceName, -1 for any other name. */
    static int index(String deviceName) {
        try {
            return Integer.parseInt(deviceName.substring("Camera ".length(), deviceName.indexOf(',')));
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
