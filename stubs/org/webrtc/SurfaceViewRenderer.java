/* Stand-in for the WebRTC Android library (org.webrtc): the video view. Frames are not drawn;
   an initialised view reports its first frame and each change of frame size to its
   RendererEvents, on the thread that delivers the frame. */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private final Object lock = new Object();
    private boolean initialized;
    private RendererCommon.RendererEvents rendererEvents;
    private boolean firstFrameRendered;
    private int frameWidth, frameHeight, frameRotation;
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (lock) {
            initialized = true;
            this.rendererEvents = rendererEvents;
            firstFrameRendered = false;
            frameWidth = frameHeight = frameRotation = 0;
        }
    }

    public void release() {
        synchronized (lock) {
            initialized = false;
            rendererEvents = null;
        }
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    /**
     * Unlike the library view, this stub draws nothing and does not hand the frame back through
     * VideoRenderer.renderFrameDone; the mirror and scaling type stored above have no effect.
     */
    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        RendererCommon.RendererEvents events;
        boolean first, resized;
        synchronized (lock) {
            if (!initialized) {
                return;
            }
            events = rendererEvents;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = frame.width != frameWidth || frame.height != frameHeight
                    || frame.rotationDegree != frameRotation;
            frameWidth = frame.width;
            frameHeight = frame.height;
            frameRotation = frame.rotationDegree;
        }
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            if (resized) {
                events.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
            }
        }
    }
}
