/*
 * Manages one WebRTC peer connection to a peer client through PeerConnectionWrapper. It covers the
 * offer and answer exchange, ICE candidate exchange, local and remote media streams, and rendering
 * of the remote video. The constructor subscribes to the wrapper's media stream list, so an
 * arriving remote stream is stored and handed to the renderer at once. Remote video only shows
 * once createVideoRenderer has been called. destroy releases the wrapper and sets it to null, so
 * the other calls belong before destroy; only getNewIceCandidates checks for the cleared wrapper.
 */
package com.selnevio.kahuna.call;

import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.webrtc.lib.MediaConfig;
import com.selnevio.kahuna.webrtc.lib.PeerConnectionWrapper;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import timber.log.Timber;

public class Connection {
    /**
     * Built once from whether the connection goes TO_REMOTE. It supplies the SDP constraints for
     * offers and answers and adjusts the audio codec in the descriptions they return.
     */
    private final MediaConfig mediaConfig;
    public String id;
    public PeerConnectionType peerConnectionType = PeerConnectionType.TO_REMOTE;
    /**
     * Assigned by other code. destroy disposes it if it is still active.
     */
    public Disposable viewObserver;
    private PeerConnectionWrapper pc;
    private SurfaceViewRenderer surface;
    private MediaStream localMediaStream;
    private MediaStream remoteMediaStream;
    private VideoRenderer videoRenderer;
    /**
     * Set when a remote answer is applied and cleared again if applying it fails.
     */
    private boolean sdpAnswerHandled = false;

    public Connection(String peerClientId,
                      PeerConnectionType peerConnectionType,
                      PeerConnectionFactory factory,
                      ArrayList<PeerConnection.IceServer> turnServers) {
        this.id = peerClientId;
        this.peerConnectionType = peerConnectionType;
        mediaConfig = new MediaConfig(peerConnectionType == PeerConnectionType.TO_REMOTE);

        pc = new PeerConnectionWrapper(peerClientId, factory, turnServers);
        // Empty lists are dropped. From a non-empty list, only the element at index 0 is used as
        // the remote stream.
        pc.mediaStreams.filter(new Predicate<ArrayList<MediaStream>>() {
            @Override
            public boolean test(@NonNull ArrayList<MediaStream> mediaStreams) throws Exception {
                return !mediaStreams.isEmpty();
            }
        }).subscribe(new Consumer<ArrayList<MediaStream>>() {
            @Override
            public void accept(@NonNull ArrayList<MediaStream> mediaStreams) throws Exception {
                Timber.d("%s mediaStreams changed: %s %s",
                        id, mediaStreams.size(), mediaStreams);
                MediaStream remoteStream = mediaStreams.get(0);
                // A null first element is skipped, and the stored remote stream is left unchanged.
                if (remoteStream != null) {
                    setRemoteStream(remoteStream);
                    renderRemoteStream();
                } else {
                    Timber.d("mediaStreams removed instead, should not start to render");
                }
            }
        });
    }

    /**
     * Teardown runs in order: stop the view subscription, unhook the renderer from the remote
     * video track, remove both streams from the peer connection, then dispose it. A second call
     * only rechecks viewObserver, because pc is already null.
     */
    public void destroy() {
        if (viewObserver != null && !viewObserver.isDisposed()) {
            viewObserver.dispose();
        }
        if (pc != null) {
            detachRemoteRenderer();
            if (remoteMediaStream != null) {
                pc.removeStream(remoteMediaStream);
            }
            if (localMediaStream != null) {
                pc.removeStream(localMediaStream);
            }
            // The flag is passed as true only for TO_SCREEN connections.
            pc.setDereferenceFlag(peerConnectionType == PeerConnectionType.TO_SCREEN);
            pc.dispose();
            pc = null;
        }
    }

    public MediaConfig getMediaConfig() {
        return mediaConfig;
    }

    public void setLocalStream(MediaStream localMediaStream) {
        // Only the first local stream is attached; later calls are logged and ignored until it is
        // removed.
        if (this.localMediaStream == null) {
            Timber.d("%s setLocalStream called with new %s", id, localMediaStream);
            this.localMediaStream = localMediaStream;
            pc.addStream(localMediaStream);
        } else {
            Timber.d("%s ignored setLocalStream with existing %s and new %s",
                    id,
                    this.localMediaStream,
                    localMediaStream);
        }
    }

    /**
     * The stream is removed from the peer connection even if it is not the stored one. The field
     * is cleared only when it is the same object, and that is what lets setLocalStream attach a
     * new stream.
     */
    public void removeLocalMediaStream(MediaStream localMediaStream) {
        pc.removeStream(localMediaStream);
        if (localMediaStream == this.localMediaStream) {
            this.localMediaStream = null;
        }
    }

    public void setRemoteStream(MediaStream stream) {
        remoteMediaStream = stream;
    }

    public MediaStream getRemoteMediaStream() {
        return remoteMediaStream;
    }

    /**
     * Needs a renderer from createVideoRenderer and a stored remote stream; the callers in this
     * class set or check the stream first. Only the first video track is enabled and rendered.
     */
    public void renderRemoteStream() {
        if (videoRenderer != null) {
            if (!remoteMediaStream.videoTracks.isEmpty()) {
                remoteMediaStream.videoTracks.get(0).setEnabled(true);
                remoteMediaStream.videoTracks.get(0).addRenderer(videoRenderer);
                Timber.d("%s MD remoteVideoTrack is received and set to be rendered on %s",
                        id, videoRenderer);
            } else {
                Timber.d("%s MD Remote video disabled or no video tracks in remoteMediaStream.", id);
            }
        } else {
            Timber.d("%s MD Renderer has not being prepared.", id);
        }
    }

    public void createVideoRenderer(VideoRenderer.Callbacks renderer) {
        this.videoRenderer = new VideoRenderer(renderer);
    }

    /**
     * Candidates are added in list order. An empty list adds nothing.
     */
    public void setRemoteIceCandidates(ArrayList<IceCandidate> iceCandidates) {
        for (IceCandidate candidate : iceCandidates) {
            pc.addIceCandidate(candidate);
        }
    }

    public BehaviorSubject<PeerConnection.IceConnectionState> getIceConnectionState() {
        return pc.iceConnectionState;
    }

    public Single<PeerConnectionWrapper.PeerConnectionState> getState() {
        return pc.state();
    }

    /**
     * Answerer side: applies the remote offer, creates an answer with the config's constraints,
     * sets that answer as the local description, and then emits it after configureAudioCodec. The
     * local description keeps the unadjusted answer. Any failure in the chain ends the Single with
     * that error.
     */
    public Single<SessionDescription> setRemoteOffer(SessionDescription remoteDescription) {
        return pc.setRemoteDescription(remoteDescription)
                .flatMap(new Function<SessionDescription, SingleSource<SessionDescription>>() {
                    @Override
                    public SingleSource<SessionDescription> apply(@NonNull SessionDescription sessionDescription) throws Exception {
                        return pc.createAnswer(getMediaConfig().getSdpMediaConstraints());
                    }
                })
                .flatMap(new Function<SessionDescription, SingleSource<SessionDescription>>() {
                    @Override
                    public SingleSource<SessionDescription> apply(@NonNull final SessionDescription sessionDescription) throws Exception {
                        return pc.setLocalDescription(sessionDescription)
                                .flatMap(new Function<SessionDescription, SingleSource<SessionDescription>>() {
                                    @Override
                                    public SingleSource<SessionDescription> apply(SessionDescription sdp) throws Exception {
                                        Timber.d("%s setLocalDescription completed", id);
                                        // The answer captured from the outer step is what gets
                                        // adjusted and returned, not the sdp this step receives.
                                        return Single
                                                .just(getMediaConfig().configureAudioCodec(sessionDescription));
                                    }
                                });
                    }
                });
    }

    public SurfaceViewRenderer getSurface() {
        return this.surface;
    }

    /**
     * Setting a surface re-renders a stored remote stream. The surface itself is not passed to the
     * renderer here.
     */
    public void setSurface(SurfaceViewRenderer surface) {
        this.surface = surface;
        if (remoteMediaStream != null) {
            renderRemoteStream();
        }
    }

    /**
     * Offerer side: creates an offer, sets it unadjusted as the local description, and returns it
     * after configureAudioCodec.
     */
    public Single<SessionDescription> createOffer() {
        return pc.createOffer(getMediaConfig().getSdpMediaConstraints())
                .flatMap(new Function<SessionDescription, SingleSource<SessionDescription>>() {
                    @Override
                    public SingleSource<SessionDescription> apply(final SessionDescription sessionDescription) throws Exception {
                        return pc.setLocalDescription(sessionDescription)
                                .flatMap(new Function<SessionDescription, SingleSource<SessionDescription>>() {
                                    @Override
                                    public SingleSource<SessionDescription> apply(SessionDescription sdp) throws Exception {
                                        return Single
                                                .just(getMediaConfig().configureAudioCodec(sessionDescription));
                                    }
                                });
                    }
                });
    }

    /**
     * Emits the candidates gathered so far, either 1000 ms after gathering starts or as soon as
     * gathering completes, whichever comes first; only that first signal is taken.
     */
    public Single<ArrayList<IceCandidate>> getNewIceCandidates() {
        return Single.create(new SingleOnSubscribe<ArrayList<IceCandidate>>() {
            @Override
            public void subscribe(final SingleEmitter<ArrayList<IceCandidate>> result) throws Exception {
                // Two branches race. One is a GATHERING state re-emitted after
                // ICE_DRAINING_TIMEOUT milliseconds; the other is COMPLETE, passed on immediately.
                // For example, with a timeout of T and gathering finishing before T, COMPLETE
                // arrives first. pc is read when the Single is subscribed, so the wrapper must
                // still exist at that point.
                Observable<PeerConnection.IceGatheringState> gather = Observable
                        .merge(pc.iceGatheringState
                                        .filter(new Predicate<PeerConnection.IceGatheringState>() {
                                            @Override
                                            public boolean test(@NonNull PeerConnection.IceGatheringState state) throws Exception {
                                                return state == PeerConnection.IceGatheringState.GATHERING;
                                            }
                                        })
                                        .delay(Constants.TIME_CONSTANTS.ICE_DRAINING_TIMEOUT, TimeUnit.MILLISECONDS),
                                pc.iceGatheringState
                                        .filter(new Predicate<PeerConnection.IceGatheringState>() {
                                            @Override
                                            public boolean test(@NonNull PeerConnection.IceGatheringState state) throws Exception {
                                                return state == PeerConnection.IceGatheringState.COMPLETE;
                                            }
                                        })
                        );
                // take(1) keeps only the first signal. The subscription is handed to the emitter,
                // so disposing the Single cancels the wait, including a pending delay.
                result.setDisposable(gather.take(1).subscribe(new Consumer<PeerConnection.IceGatheringState>() {
                    @Override
                    public void accept(PeerConnection.IceGatheringState state) throws Exception {
                        if (state == PeerConnection.IceGatheringState.GATHERING) {
                            Timber.d("%s ICE, draining ICE Candidates when GATHERING with delay arrives", id);
                        } else if (state == PeerConnection.IceGatheringState.COMPLETE) {
                            Timber.d("%s ICE, draining ICE Candidates when COMPLETED arrives", id);
                        }

                        ArrayList<IceCandidate> iceCandidates = new ArrayList<IceCandidate>();
                        // destroy may have cleared pc while the delay was pending. The Single then
                        // fails instead of reading candidates.
                        if (pc == null) {
                            result.onError(new Throwable("call is torn down"));
                        } else {
                            // Copies every candidate the wrapper holds at this moment, not only
                            // those gathered since an earlier call.
                            for (Object candidate : pc.iceCandidates.getValues()) {
                                iceCandidates.add((IceCandidate) candidate);
                            }
                            result.onSuccess(iceCandidates);
                        }
                    }
                }));
            }
        });
    }

    public boolean isSdpAnswerHandled() {
        return sdpAnswerHandled;
    }

    /**
     * The flag is set when this method is called, before the returned Completable is subscribed.
     * It resets only on error, so a Completable that is never subscribed still leaves it true.
     */
    public Completable setRemoteAnswer(SessionDescription remoteDescription) {
        sdpAnswerHandled = true;
        return pc.setRemoteDescription(remoteDescription)
                .flatMapCompletable(new Function<SessionDescription, CompletableSource>() {
                    @Override
                    public CompletableSource apply(SessionDescription sessionDescription) {
                        Timber.d("%s setRemoteOffer completed", id);
                        return Completable.complete();
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        sdpAnswerHandled = false;
                    }
                });
    }

    @Override
    public String toString() {
        return String.format("%s %s [%s]", id, peerConnectionType, pc);
    }

    /**
     * Removes the renderer from the first remote video track when both exist. The surface
     * reference is dropped every time, even when nothing was attached.
     */
    public void detachRemoteRenderer() {
        Timber.d("%s detachRemoteRenderer", id);
        if (remoteMediaStream != null && videoRenderer != null) {
            if (remoteMediaStream.videoTracks.size() > 0) {
                remoteMediaStream.videoTracks.get(0).removeRenderer(videoRenderer);
            }
        }
        surface = null;
    }

    /**
     * Only the first audio track is changed, so the remote stream is expected to carry at least
     * one audio track.
     */
    public void setVolume(float value) {
        if (remoteMediaStream != null) {
            remoteMediaStream.audioTracks.get(0).setVolume(value);
        }
    }

    public void muteRemoteAudio() {
        if (null != remoteMediaStream) {
            final double minVolume = 0;
            remoteMediaStream.audioTracks.get(0).setVolume(minVolume);
        }
    }

    public void unMuteRemoteAudio() {
        if (null != remoteMediaStream) {
            // Unmuting always sets 2.5 rather than any level passed earlier to setVolume, so a
            // custom volume is not restored.
            final double maxVolume = 2.5;
            remoteMediaStream.audioTracks.get(0).setVolume(maxVolume);
        }
    }

    /**
     * TO_REMOTE is the field's default. TO_SCREEN also changes the MediaConfig and sets the
     * dereference flag in destroy.
     */
    public enum PeerConnectionType {
        TO_REMOTE,
        TO_SCREEN
    }
}
