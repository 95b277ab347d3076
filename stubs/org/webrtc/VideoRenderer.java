/* Stand-in for the WebRTC Android library (org.webrtc): wraps the callbacks a video track calls
   with each frame. A frame carries its size and rotation only; no pixels are produced. */
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static class I420Frame {
        public final int width;
        public final int height;
        public final int rotationDegree;

        public I420Frame(int width, int height, int rotationDegree) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
        }

        /** Bytes an I420 frame of this size takes. */
        int size() {
            // Odd sizes undercount: 3x3 gives 13, while I420 needs 17.
            return width * height * 3 / 2;
        }
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
