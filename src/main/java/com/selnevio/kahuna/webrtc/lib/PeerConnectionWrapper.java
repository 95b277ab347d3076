package com.selnevio.kahuna.webrtc.lib;

import com.selnevio.kahuna.util.Constants;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

import timber.log.Timber;

/**
 * Owns one native PeerConnection and republishes its observer callbacks as Rx subjects. Every
 * subject is completed exactly once, by dispose() or close().
 */
public class PeerConnectionWrapper {
    private final AtomicBoolean disposed = new AtomicBoolean();
    private final String id;
    private final PeerConnection peerConnection;
    public BehaviorSubject<PeerConnection.IceConnectionState> iceConnectionState =
            BehaviorSubject.create();
    public BehaviorSubject<PeerConnection.IceGatheringState> iceGatheringState =
            BehaviorSubject.create();
    public BehaviorSubject<PeerConnection.SignalingState> signalingState =
            BehaviorSubject.create();
    public BehaviorSubject<Boolean> renegotiationNeeded = BehaviorSubject.create();
    /**
     * A ReplaySubject, so a subscriber that arrives late still receives every local candidate
     * gathered so far. Candidates are kept until the subject completes.
     */
    public ReplaySubject<IceCandidate> iceCandidates = ReplaySubject.create();
    /**
     * Starts as an empty list so getValue() is never null in onAddStream/onRemoveStream. Each change
     * emits a new copy of the list, so a list a subscriber holds never changes under it.
     */
    public BehaviorSubject<ArrayList<MediaStream>> mediaStreams =
            BehaviorSubject.createDefault(new ArrayList<MediaStream>());
    /**
     * Wrapper for native peerConnection object that Timbers important events and dispose of
     * them properly.
     */
    public PeerConnectionWrapper(final String pcId,
                                 PeerConnectionFactory factory,
                                 ArrayList<PeerConnection.IceServer> iceServers) {
        id = pcId;

        // Create peer connection
        peerConnection =
                factory.createPeerConnection(iceServers, getDefaultConstraints(),
                        new PeerConnection.Observer() {

                            @Override
                            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                                Timber.d("%s onSignalingChange %s", id, signalingState);
                                PeerConnectionWrapper.this.signalingState.onNext(signalingState);
                            }

                            @Override
                            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                                Timber.d("%s onIceConnectionChange %s", id, iceConnectionState);
                                PeerConnectionWrapper.this.iceConnectionState.onNext(iceConnectionState);
                            }

                            @Override
                            public void onIceConnectionReceivingChange(boolean b) {
                                Timber.d("%s onIceConnectionReceivingChange: %s", id, b);
                            }

                            @Override
                            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                                Timber.d("%s onIceGatheringChange %s", id, iceGatheringState);
                                PeerConnectionWrapper.this.iceGatheringState.onNext(iceGatheringState);
                            }

                            @Override
                            public void onIceCandidate(IceCandidate iceCandidate) {
                                Timber.d("%s onIceCandidate\t%s", id, iceCandidate.toString());
                                iceCandidates.onNext(iceCandidate);
                            }

                            @Override
                            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                                Timber.d("%s onIceCandidatesRemoved", id);
                            }

                            @Override
                            public void onAddStream(MediaStream mediaStream) {
                                Timber.d("%s onAddStream %s", id, mediaStream.label());
                                ArrayList<MediaStream> currentStreams = new ArrayList<>(mediaStreams.getValue());
                                // The list is emitted only when it actually changed. The native
                                // library calls this on its own thread, so the emitted list is
                                // a copy and is never changed afterwards.
                                if (currentStreams.add(mediaStream))
                                    mediaStreams.onNext(currentStreams);
                            }

                            @Override
                            public void onRemoveStream(MediaStream mediaStream) {
                                Timber.d("%s onRemoveStream %s", id, mediaStream.label());
                                ArrayList<MediaStream> currentStreams = new ArrayList<>(mediaStreams.getValue());
                                // remove() uses MediaStream equality. A stream that is not in the
                                // list triggers no emission.
                                if (currentStreams.remove(mediaStream))
                                    mediaStreams.onNext(currentStreams);
                            }

                            @Override
                            public void onDataChannel(DataChannel dataChannel) {
                                Timber.d("%s onDataChannel %s", id, dataChannel);
                            }

                            @Override
                            public void onRenegotiationNeeded() {
                                Timber.d("%s onRenegotiationNeeded", id);
                                renegotiationNeeded.onNext(true);
                            }

                            @Override
                            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                                Timber.d("%s onAddTrack %s %s", id, rtpReceiver, mediaStreams);
                            }
                        });
    }

    /**
     * DTLS-SRTP key agreement is required for every connection this wrapper creates.
     */
    private static MediaConstraints getDefaultConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return constraints;
    }


    /**
     * Sets the freeStream flag of the native peer connection.
     *
     * @param dereferenceFlag true if we dereference
     */
    public void setDereferenceFlag(boolean dereferenceFlag) {
        this.peerConnection.freeStream = dereferenceFlag;
    }

    /**
     * Dispose the peer connection, check is disposed state before performing, will also
     * complete the rx subjects to aide observable disposal.
     *
     * @return true if this call disposed the peer connection, false if it was already disposed
     */
    public boolean dispose() {
        boolean wasDisposed = false;
        // If not disposed already
        if (disposed.compareAndSet(false, true)) {
            Timber.d("Disposing PeerConnection %s", id);
            peerConnection.dispose();
            wasDisposed = true;

            // Complete the rx objects
            iceConnectionState.onComplete();
            iceGatheringState.onComplete();
            signalingState.onComplete();
            renegotiationNeeded.onComplete();
            iceCandidates.onComplete();
            mediaStreams.onComplete();
        }
        return wasDisposed;
    }

    /**
     * Just close() this PeerConnection, will emit the complete to any listeners
     */
    public void close() {
        // close() has no guard, so calling it and then dispose() closes and completes again.
        // Completing a subject that is already completed has no effect in RxJava.
        peerConnection.close();
        // Complete the rx objects
        iceConnectionState.onComplete();
        iceGatheringState.onComplete();
        signalingState.onComplete();
        renegotiationNeeded.onComplete();
        iceCandidates.onComplete();
        mediaStreams.onComplete();
    }

    /**
     * @param mediaStream: add passed stream to this pc
     */
    public void addStream(MediaStream mediaStream) {
        Timber.d("%s adding stream: %s", id, mediaStream.toString());
        peerConnection.addStream(mediaStream);
    }

    /**
     * @param mediaStream: removes passed stream from this pc
     */
    public void removeStream(MediaStream mediaStream) {
        Timber.d("%s removing stream: %s", id, mediaStream.toString());
        peerConnection.removeStream(mediaStream);
    }

    @Override
    protected void finalize() throws Throwable {
        // This is a fallback for wrappers that were never disposed. If dispose() returns true
        // here, the owner leaked the native connection.
        if (dispose()) {
            Timber.w("PeerConnection %s was disposed in finalizer instead of explicit dispose() called!", id);
        }
    }

    /**
     * @param candidate: adds passed candidate to the peer connection
     */
    public void addIceCandidate(IceCandidate candidate) {
        Timber.d("%s addIceCandidate %s", id, candidate);
        peerConnection.addIceCandidate(candidate);
    }

    /**
     * The logged SDP has its line breaks replaced with spaces.
     *
     * @param sdp: sets the local description with passed sdp
     */
    public Single<SessionDescription> setLocalDescription(final SessionDescription sdp) {
        Timber.d("%s Setting local SDP (%s) : %s", id, sdp.type, sdp.description.replaceAll(Constants.NEW_LINES, " "));
        // Single.create is lazy: nothing is sent to the native connection until the Single is
        // subscribed, and each subscription issues a new call.
        return Single.create(new SingleOnSubscribe<SessionDescription>() {
            @Override
            public void subscribe(SingleEmitter<SessionDescription> result) throws Exception {
                // For set operations, RxSdpSingle emits a placeholder ANSWER rather than the SDP
                // that was applied. The emitted value must not be used as a description.
                peerConnection.setLocalDescription(new RxSdpSingle(result), sdp);
            }
        });
    }

    /**
     * The logged SDP has its line breaks replaced with spaces.
     *
     * @param sdp: sets the remote description with passed sdp
     */
    public Single<SessionDescription> setRemoteDescription(final SessionDescription sdp) {
        Timber.d("%s Setting remote SDP (%s) : %s", id, sdp.type, sdp.description.replaceAll(Constants.NEW_LINES, " "));
        return Single.create(new SingleOnSubscribe<SessionDescription>() {
            @Override
            public void subscribe(final SingleEmitter<SessionDescription> result) throws Exception {
                peerConnection.setRemoteDescription(new RxSdpSingle(result), sdp);
            }
        });
    }

    public Single<SessionDescription> createAnswer(final MediaConstraints constraints) {
        return Single.create(new SingleOnSubscribe<SessionDescription>() {
            @Override
            public void subscribe(SingleEmitter<SessionDescription> result) throws Exception {
                peerConnection.createAnswer(new RxSdpSingle(result), constraints);
            }
        });
    }

    public Single<SessionDescription> createOffer(final MediaConstraints constraints) {
        return Single.create(new SingleOnSubscribe<SessionDescription>() {
            @Override
            public void subscribe(SingleEmitter<SessionDescription> result) throws Exception {
                peerConnection.createOffer(new RxSdpSingle(result), constraints);
            }
        });
    }

    /**
     * Check the state of the peer connection. The stats of the result will be null if there
     * was an error getting them.
     *
     * @return Single to use this call
     */
    public Single<PeerConnectionState> state() {
        return Single.create(new SingleOnSubscribe<PeerConnectionState>() {
            @Override
            public void subscribe(final SingleEmitter<PeerConnectionState> result) throws Exception {
                // peerConnection is final and is assigned in the constructor. If this branch is
                // taken, the Single never terminates, because no emission happens.
                if (peerConnection != null) {
                    boolean success = peerConnection.getStats(new StatsObserver() {
                        @Override
                        public void onComplete(StatsReport[] statsReports) {
                            result.onSuccess(new PeerConnectionState(statsReports,
                                    iceConnectionState.getValue(), iceGatheringState.getValue(),
                                    signalingState.getValue()));
                        }
                    }, null);
                    // getStats returns false when the request could not be issued. In that case
                    // the observer is never called, so success is reported here with null stats
                    // instead of an error.
                    if (!success) {
                        Timber.d("getStats failed");
                        // notify Listeners of the failure by returning null stats
                        result.onSuccess(new PeerConnectionState(null,
                                iceConnectionState.getValue(), iceGatheringState.getValue(),
                                signalingState.getValue()));
                    }
                } else {
                    Timber.d("peerConnection is null");
                }

            }
        });
    }

    // delay_ms is currently not applied
    public void setStreamDelay(List<PeerConnection.IceServer> iceServers, int delay_ms) {
        // delay_ms is ignored. This replaces the connection configuration with one built only from
        // iceServers, and every other RTCConfiguration field gets its default.
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);

        peerConnection.setConfiguration(config);
    }

    /**
     * A snapshot that pairs a stats report with the latest subject values. Any state is null if no
     * callback for it has arrived yet.
     */
    public class PeerConnectionState {
        public final StatsReport[] stats;
        public final PeerConnection.IceConnectionState iceConnectionState;
        public final PeerConnection.IceGatheringState iceGatheringState;
        public final PeerConnection.SignalingState signalingState;

        public PeerConnectionState(StatsReport[] stats,
                                   PeerConnection.IceConnectionState iceConnectionState,
                                   PeerConnection.IceGatheringState iceGatheringState,
                                   PeerConnection.SignalingState signalingState) {
            this.stats = stats;
            this.iceConnectionState = iceConnectionState;
            this.iceGatheringState = iceGatheringState;
            this.signalingState = signalingState;
        }
    }

    /**
     * Handy toString for logging
     *
     * @return The id: iceConnectionState: iceGatheringState: signalingState
     */
    @Override
    public String toString() {
        if (peerConnection == null) {
            return String.format("peerConnection %s is null", id);
        } else {
            return String.format("%s [iceConn: %s , iceGath: %s , signSt: %s]", id,
                    iceConnectionState.getValue(), iceGatheringState.getValue(), signalingState.getValue());
        }
    }
}
