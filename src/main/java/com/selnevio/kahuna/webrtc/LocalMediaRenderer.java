package com.selnevio.kahuna.webrtc;

import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.Resolution;
import com.selnevio.kahuna.webrtc.lib.MediaConfig;
import com.selnevio.kahuna.webrtc.lib.VideoCapturerWrapper;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import timber.log.Timber;

/**
 * Owns the local camera video: starts the capturer, renders its track on the given view and
 * builds the local stream (camera video + microphone audio) that calls send. Track ids start with
 * "selnevio-video-" / "selnevio-audio-", which the stats formatter uses to tell local tracks from
 * relayed ones.
 */
public class LocalMediaRenderer {
    private static final String STREAM_PREFIX = "selnevio-";
    private static final String VIDEO_TRACK_PREFIX = Constants.PC_STATS_PREFIX.VIDEO;
    private static final String AUDIO_TRACK_PREFIX = Constants.PC_STATS_PREFIX.AUDIO;

    private final PeerConnectionFactory factory;
    private final VideoCapturerWrapper videoCapturer;
    private final MediaConfig mediaConfig;
    /**
     * One source and track per renderer. The local stream reuses this same video track.
     */
    private final VideoSource videoSource;
    private final VideoTrack videoTrack;
    private final VideoRenderer renderer;
    private AudioSource audioSource;
    private MediaStream localMediaStream;
    /**
     * Assumed true at start. It is updated only by a successful switch and reported again when a
     * switch fails.
     */
    private boolean frontCamera = true;
    /**
     * This guards release() against running twice and stops format changes after release.
     */
    private boolean released = false;

    /**
     * Starts capturing at the first Resolution (the one the resolution spinner shows selected) and
     * renders the camera on view, which must already be initialised.
     */
    public LocalMediaRenderer(PeerConnectionFactory factory,
                              SurfaceViewRenderer view,
                              VideoCapturerWrapper videoCapturer,
                              MediaConfig mediaConfig,
                              String ownDeviceId) {
        this.factory = factory;
        this.videoCapturer = videoCapturer;
        this.mediaConfig = mediaConfig;

        videoSource = videoCapturer.createVideoSource(factory);
        // The video track id uses ownDeviceId, while the audio track id uses getLocalMediaStream's
        // deviceId.
        videoTrack = factory.createVideoTrack(VIDEO_TRACK_PREFIX + ownDeviceId, videoSource);
        videoTrack.setEnabled(true);
        renderer = new VideoRenderer(view);
        // The renderer is attached before capture starts, so the first frames reach the view.
        videoTrack.addRenderer(renderer);

        Resolution resolution = Resolution.values()[0];
        Timber.d("Starting capture at %s x %s, %s fps", resolution.WIDTH, resolution.HEIGHT, resolution.FPS);
        videoCapturer.startCapture(resolution.WIDTH, resolution.HEIGHT, resolution.FPS);
    }

    /**
     * The local stream labelled for deviceId, made on the first call (which also opens the
     * microphone track); later calls return the same stream.
     */
    public MediaStream getLocalMediaStream(String deviceId) {
        if (localMediaStream == null) {
            // The first call's deviceId fixes the stream label and the audio track id. Later calls
            // get this stream whatever deviceId they pass.
            localMediaStream = factory.createLocalMediaStream(STREAM_PREFIX + deviceId);
            localMediaStream.addTrack(videoTrack);
            // The audio source is made lazily, so the microphone opens only once a call needs the
            // stream. release() disposes it only if it was made.
            audioSource = factory.createAudioSource(mediaConfig.getAudioMediaConstraints());
            AudioTrack audioTrack = factory.createAudioTrack(AUDIO_TRACK_PREFIX + deviceId, audioSource);
            audioTrack.setEnabled(true);
            localMediaStream.addTrack(audioTrack);
            Timber.d("Created local stream %s", localMediaStream);
        }
        return localMediaStream;
    }

    public void changeCaptureFormat(Resolution resolution) {
        if (!released) {
            // This is ignored after release, when the capturer is already disposed.
            videoCapturer.changeCaptureFormat(resolution);
        }
    }

    /**
     * Switches to the next camera. Emits, on the main thread, whether the front camera is in use
     * afterwards; when there is no other camera the current one is kept and emitted.
     */
    public Single<Boolean> switchCamera() {
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final SingleEmitter<Boolean> emitter) throws Exception {
                // The Single never errors: a failed switch emits the current camera. observeOn
                // moves the result off the capturer's callback thread.
                videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        frontCamera = isFrontCamera;
                        emitter.onSuccess(isFrontCamera);
                    }

                    @Override
                    public void onCameraSwitchError(String errorDescription) {
                        Timber.w("Camera switch failed: %s", errorDescription);
                        emitter.onSuccess(frontCamera);
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Stops the camera and detaches the view. The stream itself is left to the peer connections
     * that may still hold it; they drop it when they are destroyed.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        videoTrack.removeRenderer(renderer);
        try {
            videoCapturer.stopCapture();
        } catch (InterruptedException e) {
            Timber.w(e, "Interrupted while stopping the capturer");
            // The interrupt flag is restored and release carries on disposing.
            Thread.currentThread().interrupt();
        }
        // Disposal runs capturer first, then video source, then audio source.
        videoCapturer.dispose();
        videoSource.dispose();
        if (audioSource != null) {
            audioSource.dispose();
        }
    }
}
