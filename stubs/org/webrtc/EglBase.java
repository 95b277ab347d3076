/* Stand-in for the WebRTC Android library (org.webrtc): the shared rendering context. Nothing is
   drawn with GL here, so the context is only a handle that renderers are initialised with. */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * No-op here; the library releases its EGL context.
     */
    public void release() {
    }
}
