/* Stand-in for the WebRTC Android library (org.webrtc): makes peer connections, streams, tracks
   and sources. Everything runs in-process on two daemon threads: "webrtc-signaling" for all
   PeerConnection/SdpObserver/StatsObserver callbacks, "webrtc-media" for camera and frames. */
package org.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {
    static volatile Thread mediaThread;
    static final ScheduledExecutorService SIGNALING = Executors.newSingleThreadScheduledExecutor(daemon("webrtc-signaling", false));
    static final ScheduledExecutorService MEDIA = Executors.newSingleThreadScheduledExecutor(daemon("webrtc-media", true));
    private static volatile boolean initialized;

    public static class Options {
    }

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
                                                   boolean initializeVideo, boolean videoHwAcceleration) {
        // The library loads its native code here; this stub only records whether a context was
        // given and ignores the three flags.
        initialized = context != null;
        return initialized;
    }

    public PeerConnectionFactory(Options options) {
        if (!initialized) {
            throw new IllegalStateException("initializeAndroidGlobals must be called first");
        }
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        // The constraints are ignored in this stub, whereas the library applies them to the
        // connection.
        return new PeerConnection(iceServers, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        capturer.initialize(source);
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The source is not kept in this stub, unlike the library, which binds the track to it.
        return new AudioTrack(id);
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    /** A task that logs what it throws instead of losing it in its executor's future. */
    static Runnable guarded(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    Log.e("org.webrtc", "callback failed", t);
                }
            }
        };
    }

    private static ThreadFactory daemon(final String name, final boolean media) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                if (media) {
                    mediaThread = thread;
                }
                return thread;
            }
        };
    }
}
