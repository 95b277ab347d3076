/*
 * Runs one call session over WebRTC: the constructor starts a ring-out timer and a keep-alive
 * ping, waits for TURN servers before joining signaling, and watches the connection map and the
 * screen-app subject. Signaling callbacks route offers, answers and ICE candidates to connections
 * keyed by device id, and each local offer or answer is published before its gathered candidates.
 * A relay connection to a screen app, with an id ending in "-relay", is fed the opponent's remote
 * stream while the opponent's audio on this device is muted. close() stops timers and signaling
 * and sets endingCallSession. release() runs at once if local video rendering has started,
 * otherwise when it starts or after a 3-second forced timer.
 */
package com.selnevio.kahuna.call;

import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.interfaces.SignalTransport;
import com.selnevio.kahuna.tvConnect.ScreenApp;
import com.selnevio.kahuna.util.Change;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.Preconditions;
import com.selnevio.kahuna.util.RxObservableArrayMap;
import com.selnevio.kahuna.util.Utils;
import com.selnevio.kahuna.webrtc.LocalMediaRenderer;
import com.selnevio.kahuna.webrtc.lib.PeerConnectionWrapper;
import com.selnevio.kahuna.webrtc.lib.util.CodecUtil;
import com.selnevio.kahuna.webrtc.lib.util.PeerConnectionReportFormatter;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.AsyncSubject;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import timber.log.Timber;

public class LiveSession implements SignalTransport.Receiver {

    /**
     * Keyed by device id: the opponent's id for the TO_REMOTE connection and the relay id for a
     * TO_SCREEN connection. Each put or remove emits a Change that the constructor's subscriber
     * handles.
     */
    public final RxObservableArrayMap<String, Connection> connections = new RxObservableArrayMap<>();

    /**
     * Completed once at the end of release(); close() subscribes to it so endingCallSession is
     * cleared only after release has finished.
     */
    private AsyncSubject<Void> callSessionClosed = AsyncSubject.create();
    private AsyncSubject<MediaStream> cameraMediaStreamReady = AsyncSubject.create();
    /**
     * A BehaviorSubject, so a TO_REMOTE connection added before setLocalMediaRenderer waits for
     * the first renderer, and one added later gets the latest renderer at once.
     */
    private BehaviorSubject<LocalMediaRenderer> localMediaRenderer = BehaviorSubject.create();

    /**
     * ScreenApp.EMPTY means no screen is attached; the code compares against it by identity, so an
     * empty app must be exactly that instance.
     */
    public BehaviorSubject<ScreenApp> screenApp = BehaviorSubject.createDefault(ScreenApp.EMPTY);
    public BehaviorSubject<Boolean> isStreamRelayed = BehaviorSubject.createDefault(false);

    private Disposable ringoutTimerDisposable;
    private Disposable forceCloseTimer;
    private Disposable turnTokenDisposable;
    private Disposable keepSessionAliveDisposable;

    ApplicationAccess applicationAccess;
    private SignalTransport signaling;
    public SessionData sessionData;

    /**
     * Set by localVideoRenderingStarted; decides whether releaseWhenReady releases now or starts
     * the forced timer.
     */
    private boolean cameraReadyForClosing;
    /**
     * True from close() until callSessionClosed completes; while true, incoming offers are ignored
     * and localVideoRenderingStarted triggers the pending release.
     */
    private boolean endingCallSession;
    final PeerConnectionFactory factory;
    private final EglBase rootEglBase;

    public LiveSession(@NonNull PeerConnectionFactory factory,
                       final ApplicationAccess applicationAccess,
                       final SessionData sessionData,
                       SignalTransport signaling) {

        this.factory = factory;
        this.applicationAccess = applicationAccess;

        // One EGL context shared by encoder and decoder; released in release(), once the connections
        // that render with it are destroyed.
        rootEglBase = EglBase.create();
        factory.setVideoHwAccelerationOptions(rootEglBase.getEglBaseContext(), rootEglBase.getEglBaseContext());

        this.signaling = signaling;
        this.sessionData = sessionData;

        // If no SDP arrives within RINGOUT_TIMER_IN_SEC seconds the session is ended through
        // applicationAccess; onSdpReceived and close() dispose this timer.
        ringoutTimerDisposable = Observable.timer(Constants.TIME_CONSTANTS.RINGOUT_TIMER_IN_SEC, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    Timber.d("call ring out");
                    applicationAccess.endSession(sessionData.sessionId);
                }
            });

        cameraReadyForClosing = false;
        endingCallSession = false;

        connections.changes.subscribe(new Consumer<Change<Connection>>() {
            @Override
            public void accept(Change<Connection> change)
                    throws Exception {
                Timber.d("Current connections change %s", change);
                for(Connection connection : LiveSession.this.connections.values()) {
                    Timber.d("> %s", connection);
                }
                // change.object is the connection that was added or removed, not necessarily the
                // opponent's connection.
                final Connection connection = change.object;
                if (change.type == Change.TYPE.ADD) {
                    if (connection.peerConnectionType == Connection.PeerConnectionType.TO_REMOTE) {
                        // Set local stream
                        localMediaRenderer.take(1).subscribe(new Consumer<LocalMediaRenderer>() {
                            @Override
                            public void accept(LocalMediaRenderer localMediaRenderer)
                                    throws Exception {
                                connection.setLocalStream(localMediaRenderer.getLocalMediaStream(sessionData.ownDeviceId));
                                if(sessionData.role == Constants.Role.RECIPIENT) {
                                    sendNewSessionDescriptions(sessionData.getOpponentDeviceId());
                                }
                            }
                        });

                        // Once ICE first reaches CONNECTED or COMPLETED, one stats snapshot is
                        // taken and its selected candidate pair is written into the session
                        // analytics.
                        connection.getIceConnectionState()
                                .filter(new Predicate<PeerConnection.IceConnectionState>() {
                                    @Override
                                    public boolean test(PeerConnection.IceConnectionState iceConnectionState) throws Exception {
                                        return iceConnectionState == PeerConnection.IceConnectionState.CONNECTED ||
                                                iceConnectionState == PeerConnection.IceConnectionState.COMPLETED;
                                    }
                                })
                                .take(1).flatMap(new Function<PeerConnection.IceConnectionState, ObservableSource<PeerConnectionWrapper.PeerConnectionState>>() {
                            @Override
                            public ObservableSource<PeerConnectionWrapper.PeerConnectionState> apply(PeerConnection.IceConnectionState iceConnectionState) throws Exception {
                                return connection.getState().toObservable();
                            }
                        }).subscribe(new Consumer<PeerConnectionWrapper.PeerConnectionState>() {
                            @Override
                            public void accept(PeerConnectionWrapper.PeerConnectionState peerConnectionState) throws Exception {
                                sessionData.setConnectionType(
                                        PeerConnectionReportFormatter.filterReportsForConnectionStats(peerConnectionState.stats)
                                );
                            }
                        });

                    } else { // Set remote stream
                        // A TO_SCREEN connection forwards the opponent's remote stream as its own
                        // local stream. Rendering and audio on this device are turned off so the
                        // call plays only on the screen. This is skipped when the opponent
                        // connection is missing or has no surface.
                        final Connection remoteConnection = connections.get(sessionData.getOpponentDeviceId());
                        if (remoteConnection != null && remoteConnection.getSurface() != null) {
                            remoteConnection.detachRemoteRenderer();
                            remoteConnection.muteRemoteAudio();
                            connection.setLocalStream(remoteConnection.getRemoteMediaStream());
                        } else {
                            Timber.d("Remote connection is null");
                        }
                    }
                } else if (change.type == Change.TYPE.REMOVE) {
                    Timber.d("Removed connection : %s", connection.id);
                    // Removing a relay connection restores the opponent's audio that was muted
                    // when the relay was added.
                    final Connection remoteConnection = connections.get(sessionData.getOpponentDeviceId());
                    if (connection.peerConnectionType == Connection.PeerConnectionType.TO_SCREEN && remoteConnection != null) {
                        remoteConnection.unMuteRemoteAudio();
                    }
                }
            }
        });

        // A non-empty app records relay data under the opponent id plus "-relay", the same id an
        // incoming relay offer carries. When the app's hasTerminated completes, the relay id is
        // cleared and the subject falls back to EMPTY.
        screenApp.subscribe(new Consumer<ScreenApp>() {
            @Override
            public void accept(ScreenApp newApp) throws Exception {
                if (newApp != ScreenApp.EMPTY) {
                    sessionData.setRelayData(sessionData.getOpponentDeviceId() + "-relay",
                            newApp.getPlatform(),
                            newApp.getModelName(),
                            newApp.getFriendlyName()
                    );
                }
                newApp.hasTerminated
                        .subscribe(Utils.noop, Utils.noop, new Action() {
                            @Override
                            public void run() throws Exception {
                                sessionData.clearRelayDeviceId();
                                LiveSession.this.screenApp.onNext(ScreenApp.EMPTY);
                            }
                        });
            }
        });

        // The recipient takes one TURN server list and the caller takes every emission; each
        // emission re-subscribes this session to signaling. The null check also covers an emission
        // delivered inside subscribe(), before turnTokenDisposable has been assigned.
        turnTokenDisposable = applicationAccess.turnServers.take(sessionData.role == Constants.Role.RECIPIENT ? 1 : Long.MAX_VALUE).subscribe(new Consumer<ArrayList<PeerConnection.IceServer>>() {
            @Override
            public void accept(@NonNull ArrayList<PeerConnection.IceServer> iceServers) throws Exception {
                Timber.d("got turntokens");
                signaling.subscribeToSession(LiveSession.this);
                if (sessionData.role == Constants.Role.RECIPIENT) {
                    Timber.d("create default PC %s", sessionData);
                    // The recipient creates its TO_REMOTE connection here, while the caller waits
                    // for an offer (see handleSdpOffer).
                    createNewConnection(sessionData.opponentDeviceId,
                            Connection.PeerConnectionType.TO_REMOTE);
                    if (turnTokenDisposable != null && !turnTokenDisposable.isDisposed()) {
                        turnTokenDisposable.dispose();
                        turnTokenDisposable = null;
                    }
                }
            }
        }, Utils.noop);

        // Sends a keep-alive every KEEP_SESSION_ALIVE_INTERVAL seconds on the main thread until
        // close() disposes it.
        keepSessionAliveDisposable = Observable.interval(Constants.TIME_CONSTANTS.KEEP_SESSION_ALIVE_INTERVAL, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    signaling.sendSessionKeepAlive();
                }
            });
    }

    private void createNewConnection(String id, Connection.PeerConnectionType type) {
        Timber.d("createNewConnection for %s %s", id, type);
        // Uses the current TURN server list held by applicationAccess.turnServers at creation
        // time. A later list does not reach existing connections.
        final Connection newConnection = new Connection(id, type, factory,
                applicationAccess.turnServers.getValue());
        // put replaces any connection already stored under this id, and the map change triggers
        // the constructor's ADD handling.
        connections.put(id, newConnection);

        // A FAILED ICE state on any connection, including the TO_REMOTE one, calls
        // disconnectScreen, which does nothing when no screen app is set.
        newConnection.getIceConnectionState()
                .filter(new Predicate<PeerConnection.IceConnectionState>() {
                    @Override
                    public boolean test(@NonNull PeerConnection.IceConnectionState state) throws Exception {
                        return state == PeerConnection.IceConnectionState.FAILED;
                    }
                })
                .subscribe(new Consumer<PeerConnection.IceConnectionState>() {
                    @Override
                    public void accept(PeerConnection.IceConnectionState iceConnectionState) throws Exception {
                        Timber.d("IceConnectionState FAILED for %s, cleaning up", id);
                        disconnectScreen();
                    }
                });

        Timber.d(">> created new Connection for %s", id);
    }

    public void setLocalMediaRenderer(LocalMediaRenderer mediaRenderer) {
        localMediaRenderer.onNext(mediaRenderer);
    }

    /**
     * Stops timers and signaling, then releases now or after the camera is ready (at most 3
     * seconds later). The EGL context is released by release(), after the connections.
     */
    public void close() {

        Timber.d("closed() is called");
        if (ringoutTimerDisposable != null && !ringoutTimerDisposable.isDisposed()) {
            ringoutTimerDisposable.dispose();
        }
        if(keepSessionAliveDisposable !=null && !keepSessionAliveDisposable.isDisposed()) {
            keepSessionAliveDisposable.dispose();
        }
        if (turnTokenDisposable != null && !turnTokenDisposable.isDisposed()) {
            turnTokenDisposable.dispose();
        }

        // Set before releaseWhenReady so that a later localVideoRenderingStarted can complete the
        // deferred release.
        endingCallSession = true;
        signaling.unsubscribeSession();
        releaseWhenReady();
        // callSessionClosed is an AsyncSubject, so this completion callback still runs if
        // release() already completed it during releaseWhenReady.
        callSessionClosed.doOnComplete(new Action() {
            @Override
            public void run() throws Exception {
                endingCallSession = false;
            }
        }).subscribe();
    }

    /**
     * Destroys relay connections first, disconnecting the screen for each, then destroys all
     * connections, releases the EGL context, and completes callSessionClosed.
     */
    private void release() {
        Timber.d("release() is called");
        // ensure that nothing more is waiting for this
        if (cameraMediaStreamReady.getValue() != null) {
            cameraMediaStreamReady.onError(new Throwable("camera media stream is never ready"));
        }

        // Cancels a pending forced release, so release does not run a second time from the timer
        // after localVideoRenderingStarted already triggered it.
        if (forceCloseTimer != null) {
            forceCloseTimer.dispose();
        }
        if (!connections.isEmpty()) {
            Timber.d("cleaning up relay connections first");
            for (Connection connection : connections.values()) {
                if (connection != null) {
                    if (connection.peerConnectionType == Connection.PeerConnectionType.TO_SCREEN) {
                        Timber.d("got relay connection %s", connection);
                        connection.destroy();
                        disconnectScreen();
                    }
                }
            }

            Timber.d("destroying remaining connections");
            for (Connection connection : connections.values()) {
                connection.destroy();
            }
        }
        rootEglBase.release();

        // Lets close() clear endingCallSession.
        callSessionClosed.onComplete();

    }

    private void releaseWhenReady() {
        // Worked case: close() without camera ready starts a 3 s timer. If
        // localVideoRenderingStarted comes 1 s later, it calls back here, release() runs and
        // disposes the timer. If it never comes, the timer calls release() at 3 s.
        if (cameraReadyForClosing) {
            Timber.d("camera is ready for release()");
            release();
        } else {
            Timber.d("Close called, but camera is not ready, wait for it ready to be closed");
            forceCloseTimer = Observable.timer(3, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            Timber.e("Force close timer finished. Closing no matter what. May the gods be with us");
                            release();
                        }
                    });
        }
    }

    private void handleSdpOffer(String peerDeviceId, SessionDescription remoteDescription) {
        Timber.d("MD handleSdpOffer for " + peerDeviceId);
        // Offers that arrive after close() are dropped, because the renderer and connections may
        // already be gone.
        if (endingCallSession) {
            Timber.e("Call is closing down, do not react to SDP that comes in so late (mediaRenderer can be null)");
            return;
        }

        Preconditions.checkArgument(remoteDescription.type == SessionDescription.Type.OFFER);

        // An empty map means the first offer on the answering side: its sender becomes the
        // opponent (which stamps dialingEndTime) and gets the TO_REMOTE connection before the
        // offer is applied.
        if(connections.isEmpty()) {
            // This is for the recipient. If we receive a new offer, we need to create new connection before setRemoteOffer
            sessionData.setOpponentDeviceId(peerDeviceId);
            createNewConnection(peerDeviceId,
                    Connection.PeerConnectionType.TO_REMOTE);
        }

        // A new relay peer gets a TO_SCREEN connection, with relay data taken from the current
        // screen app. Its offer is rewritten by CodecUtil before being applied, matching the
        // conversion done for relay answers.
        if (peerDeviceId.endsWith("-relay") && connections.get(peerDeviceId) == null) {
            Timber.d("got new relay stream, configuring");
            ScreenApp relayDevice = screenApp.getValue();
            sessionData.setRelayData(peerDeviceId, relayDevice.getPlatform(), relayDevice.getModelName(), relayDevice.getFriendlyName());
            createNewConnection(peerDeviceId, Connection.PeerConnectionType.TO_SCREEN);

            remoteDescription = CodecUtil.convertToRelaySdp(remoteDescription);
        }

        final Connection connection = connections.get(peerDeviceId);
        Timber.d("MD get connection " + connection.id);

        // Applies the offer, publishes the resulting answer, then publishes the batch of local ICE
        // candidates. Failures in any step are only logged.
        connection.setRemoteOffer(remoteDescription)
                .flatMap(new Function<SessionDescription, SingleSource<ArrayList<IceCandidate>>>() {
                    @Override
                    public SingleSource<ArrayList<IceCandidate>> apply(
                            SessionDescription sessionDescription)
                            throws Exception {
                        signaling.publish(peerDeviceId, sessionDescription);
                        return connection.getNewIceCandidates();
                    }
                })
                .subscribe(new Consumer<ArrayList<IceCandidate>>() {
                    @Override
                    public void accept(ArrayList<IceCandidate> iceCandidates) throws Exception {
                        signaling.publish(peerDeviceId, iceCandidates);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.e(throwable, "SessionDescription (offer) handling failed");
                    }
                });

    }

    private void handleSdpAnswer(String peerClientId, SessionDescription remoteDescription) {
        // Answers from unknown ids or already-answered connections are ignored. A relay answer is
        // converted with CodecUtil the same way as a relay offer.
        Connection connection = connections.get(peerClientId);
        if (connection != null) {
            if (!connection.isSdpAnswerHandled()) {
                Completable remoteAnswerSet;
                if (connection.peerConnectionType == Connection.PeerConnectionType.TO_SCREEN) {
                    remoteAnswerSet = connection.setRemoteAnswer(
                            CodecUtil.convertToRelaySdp(remoteDescription));

                } else {
                    remoteAnswerSet = connection.setRemoteAnswer(remoteDescription);
                }
                // Success needs no further action; only errors are logged.
                remoteAnswerSet.subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.e(throwable, "SessionDescription (answer) handling failed");
                    }
                });
            } else {
                Timber.d("SDP answer has been handled earlier");
            }
        } else {
            Timber.w("Connection was null trying to set remote Sdp answer");
        }
    }

    public void sendNewSessionDescriptions(final String peerClientId) {

        Timber.d("sendNewSessionDescriptions to %s", peerClientId);
        // The connection for peerClientId must already be in the map. Its offer is created and
        // published, then its local ICE candidates follow in one batch.
        final Connection connection = connections.get(peerClientId);
        connection.createOffer()
                .flatMap(new Function<SessionDescription, SingleSource<ArrayList<IceCandidate>>>() {
                    @Override
                    public SingleSource<ArrayList<IceCandidate>> apply(SessionDescription sessionDescription) throws Exception {

                        Timber.d("sdpCallback . myClientId: %s", sessionData.ownDeviceId);
                        Timber.d("Sending SDP to %s with %s", peerClientId, sessionDescription.description);
                        signaling.publish(peerClientId, sessionDescription);
                        return connection.getNewIceCandidates();
                    }
                })
                .subscribe(new Consumer<ArrayList<IceCandidate>>() {
                    @Override
                    public void accept(ArrayList<IceCandidate> iceCandidates) throws Exception {
                        signaling.publish(peerClientId, iceCandidates);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        Timber.e(throwable, "SessionDescription (offer) handling failed");
                    }
                });
    }

    public void localVideoRenderingStarted() {
        Timber.d("localRenderStarted with endingCallSession %s", endingCallSession);
        // Marks the camera ready; if close() is already waiting, the release happens now instead
        // of at the forced timer.
        cameraReadyForClosing = true;
        if (endingCallSession) {
            releaseWhenReady();
        }
    }

    /**
     * Signal listener methods
     */
	@Override
	public void onSdpReceived(final String id, SessionDescription sdp) {
        Timber.d("onSdpReceived %s", id);
		// Any SDP from any peer counts as an answer to the ring-out, so the timer is cancelled
		// before dispatching.
		if (ringoutTimerDisposable != null && !ringoutTimerDisposable.isDisposed()) {
			ringoutTimerDisposable.dispose();
		}
		if (sdp.type == SessionDescription.Type.OFFER) {
			handleSdpOffer(id, sdp);
		} else {
			handleSdpAnswer(id, sdp);
		}
	}

    @Override
    public void onIceCandidatesReceived(String id, ArrayList<IceCandidate> iceCandidates) {
        Timber.d("onIceCandidatesReceived %s # %s : %s", id, iceCandidates.size(), iceCandidates);
        // Candidates for an id with no connection yet are dropped, not buffered.
        Connection connection = connections.get(id);
        if (connection != null) {
            connection.setRemoteIceCandidates(iceCandidates);
        } else {
            Timber.w("connection is null when trying to set iceCandidates");
        }
    }

	@Override
	public void onIsRelayedStateChange(boolean isRelayed) {
        Timber.d("onIsRelayedStateChange %s", isRelayed);
		// Only republishes the flag to isStreamRelayed subscribers.
		isStreamRelayed.onNext(isRelayed);
	}

    public void detachRemoteRenderer() {
        // Detaches rendering on every connection that has a surface; connections without one are
        // skipped.
        for(Connection connection : connections.values()) {
            if(connection != null && connection.getSurface() != null) {
                connection.detachRemoteRenderer();
            }
        }
    }

    /**
     * The shared EGL context from the constructor; only valid until release() frees it.
     */
    public EglBase.Context getRenderContext() {
        return rootEglBase.getEglBaseContext();
    }

	public void setScreenApp(ScreenApp app) {
		// Triggers the screenApp subscriber, which records relay data for non-empty apps.
		screenApp.onNext(app);
	}

	public void disconnectScreen() {
		final ScreenApp app = screenApp.getValue();
		if(app != ScreenApp.EMPTY) {
            Timber.d("cleaning up screenApp %s", screenApp.getValue());
            // Removing the relay connection fires the REMOVE change, which unmutes the opponent's
            // audio. The relay id is then acknowledged to signaling and the screen app is closed.
            connections.remove(sessionData.getRelayDeviceId());
            signaling.acknowledge(sessionData.getRelayDeviceId());
            app.disconnectAndClose();
        } else {
            Timber.d("disconnectScreen called when screenapp empty?");
        }
    }

    public void setRemoteVolume(float value) {
        Connection remoteConnection = connections.get(sessionData.getOpponentDeviceId());
        // Volume is applied only to the opponent connection and only while it has a render
        // surface.
        if(remoteConnection != null && remoteConnection.getSurface() != null) {
            remoteConnection.setVolume(value);
        } else {
            Timber.d("no remoteconnection or surface missing to force set volume");
        }
    }
}
