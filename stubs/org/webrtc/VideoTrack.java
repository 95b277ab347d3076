/* Stand-in for the WebRTC Android library (org.webrtc): a video track that passes every frame it
   gets (from its source, or from the sending peer once ICE connected) to its renderers and to
   the remote tracks it is sent to, counting frames for the stats. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    /** Frames, bytes, size and rate of a flow of frames. */
    static final class FrameCounter {
        volatile long frames, bytes, firstNanos, lastNanos;
        volatile int width, height;

        void add(VideoRenderer.I420Frame frame) {
            long now = System.nanoTime();
            if (frames == 0) {
                firstNanos = now;
            }
            lastNanos = now;
            frames++;
            bytes += frame.size();
            width = frame.width;
            height = frame.height;
        }

        int fps() {
            long span = lastNanos - firstNanos;
            return frames < 2 || span <= 0 ? 0 : (int) Math.round((frames - 1) * 1e9 / span);
        }
    }

    /** This track sent over the connection from to the remote track target of connection to. */
    static final class Sink {
        final VideoTrack target;
        final PeerConnection from, to;
        final FrameCounter sent = new FrameCounter();

        Sink(VideoTrack target, PeerConnection from, PeerConnection to) {
            this.target = target;
            this.from = from;
            this.to = to;
        }
    }

    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();
    final List<Sink> sinks = new CopyOnWriteArrayList<>();
    final FrameCounter counter = new FrameCounter();
    private final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) {
            source.tracks.add(this);
        }
    }

    @Override
    public String kind() {
        return "video";
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        // This only unregisters; the library also disposes the renderer.
        renderers.remove(renderer);
    }

    void addSink(VideoTrack target, PeerConnection from, PeerConnection to) {
        for (Sink sink : sinks) {
            if (sink.target == target) {
                return;
            }
        }
        sinks.add(new Sink(target, from, to));
    }

    void deliver(VideoRenderer.I420Frame frame) {
        if (disposed) {
            return;
        }
        counter.add(frame);
        if (!enabled()) {
            return;
        }
        for (VideoRenderer renderer : renderers) {
            renderer.callbacks.renderFrame(frame);
        }
        for (Sink sink : sinks) {
            if (sink.from.isClosed() || sink.to.isClosed()) {
                sinks.remove(sink);
            } else {
                sink.sent.add(frame);
                sink.target.deliver(frame);
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        renderers.clear();
        sinks.clear();
        if (source != null) {
            source.tracks.remove(this);
        }
    }
}
