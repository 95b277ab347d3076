/*
 * Runs one relayed video call at a time on a TV. A launch intent carries LaunchParams, and
 * handleIntent ends any running relay before signIn opens or reuses a FirebaseApp named by the
 * project id and signs in with the token. On success, join wires up the session listener, audio
 * focus, the peer connection and the signaling transport, then sends an offer. Answers and ICE
 * candidates from the phone come back through the Receiver callbacks. leave undoes join and nulls
 * the per-relay fields, so a null params means no relay is running; onDestroy calls it before
 * releasing the renderer and the EGL context.
 */
package com.selnevio.kahuna.atv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.atv.utils.AudioFocusControl;
import com.selnevio.kahuna.call.Connection;
import com.selnevio.kahuna.firebase.FirebaseSignalTransport;
import com.selnevio.kahuna.interfaces.SignalTransport;
import com.selnevio.kahuna.tvConnect.LaunchParams;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.EnforceAppVersionActivity;

import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;


import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import timber.log.Timber;

/**
 * TV side of relaying a call: joins sessions/<sessionId> of the phone's project as the relay peer
 * streamId, offers to the phone (duid) and shows the video the phone forwards full screen. A
 * cancel for its session, the session's removal or leaving the screen closes it.
 */
public class AtvCallActivity extends EnforceAppVersionActivity implements SignalTransport.Receiver {

    // No DI on a TV: one media engine per process, set up as AppModule does on a phone.
    private static PeerConnectionFactory factory;

    private SurfaceViewRenderer remoteVideoView;
    private View progress;
    private EglBase eglBase;
    private AudioFocusControl audioFocusControl;
    /**
     * Set only when focus was granted, so leave restores the audio config and releases focus only
     * after a successful request.
     */
    private boolean holdsAudioFocus;
    /**
     * Holds the ICE-failure and offer subscriptions of the current relay; leave clears it so the
     * same instance serves the next join.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Non-null from signIn until leave; handleIntent and the sign-in callback use it to tell
     * whether a relay runs, and which one.
     */
    private LaunchParams params;
    private FirebaseApp firebaseApp;
    private DatabaseReference sessionRef;
    private FirebaseSignalTransport signaling;
    private Connection connection;

    /**
     * Fires with the session's current value when added and again on every change; only a snapshot
     * with no value, meaning sessions/<sessionId> was removed, ends the relay.
     */
    private final ValueEventListener sessionListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if (snapshot.getValue() == null) {
                Timber.d("session %s ended, closing relay", params != null ? params.sessionId : null);
                finish();
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Timber.e("error reading session: %s", error);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atv_call);
        remoteVideoView = (SurfaceViewRenderer) findViewById(R.id.remote_video_view);
        progress = findViewById(R.id.relay_progress);
        audioFocusControl = new AudioFocusControl(this);

        // The factory is static and survives recreating this activity, so the Android globals are
        // initialized only on the first creation in a process; a failure there aborts onCreate
        // with an exception.
        if (factory == null) {
            if (!PeerConnectionFactory.initializeAndroidGlobals(getApplication(), true, true, true)) {
                throw new RuntimeException("Failed to initializeAndroidGlobals");
            }
            factory = new PeerConnectionFactory(null);
        }
        // Each instance has its own EGL context, and the shared factory is pointed at it again, so
        // hardware video decoding uses the context this activity's renderer draws with.
        eglBase = EglBase.create();
        factory.setVideoHwAccelerationOptions(eglBase.getEglBaseContext(), eglBase.getEglBaseContext());
        remoteVideoView.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                // Renderer events may arrive off the main thread, so hiding the progress view
                // after the first remote frame is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            }
        });
        // Keeps the whole frame visible, letterboxed when the screen's aspect ratio differs.
        remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so a later getIntent returns it rather than the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A cancel closes the relay only when it names the joined session; a new launch replaces the
     * running relay.
     */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra(Constants.INTENT.CANCEL_LAUNCH_KEY, false)) {
            String sessionId = intent.getStringExtra(Constants.INTENT.CANCEL_LAUNCH_SESSION_ID);
            Timber.d("cancel_launch for %s, relaying %s", sessionId, params != null ? params.sessionId : null);
            // With no relay running, any cancel closes the screen. A cancel without a session id
            // never matches a running relay, because equals on null is false.
            if (params == null || params.sessionId.equals(sessionId)) {
                finish();
            }
            return;
        }
        // A missing extra closes the screen; an extra of another type makes the cast throw.
        LaunchParams launchParams = (LaunchParams) intent.getSerializableExtra(Constants.INTENT.LAUNCH_PARAMS);
        if (launchParams == null) {
            Timber.w("started without launch params");
            finish();
            return;
        }
        // The old relay is torn down first, since signIn and join overwrite every per-relay field.
        leave();
        signIn(launchParams);
    }

    private void signIn(final LaunchParams launchParams) {
        Timber.d("relaying session %s as %s to %s", launchParams.sessionId, launchParams.streamId, launchParams.duid);
        try {
            firebaseApp = FirebaseApp.getInstance(launchParams.projectId);
        } catch (IllegalStateException e) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApiKey(launchParams.apiKey)
                    .setApplicationId(launchParams.applicationId)
                    .setDatabaseUrl(String.format("https://%s.firebaseio.com/", launchParams.projectId))
                    .build();
            firebaseApp = FirebaseApp.initializeApp(this, options, launchParams.projectId);
        }
        // Set before the token is checked so the completion callback can compare against it.
        params = launchParams;
        FirebaseAuth.getInstance(firebaseApp).signInWithCustomToken(launchParams.token)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // A later launch replaces params with another object, and leave sets it to
                        // null, so a stale sign-in result is dropped, as is one arriving while the
                        // screen closes.
                        if (params != launchParams || isFinishing()) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            join();
                        } else {
                            Timber.e("sign-in for relaying session %s failed", launchParams.sessionId);
                            finish();
                        }
                    }
                });
    }

    /**
     * Joins as the relay peer: listens to its inbox peerconnections/<streamId>, offers to the
     * phone at peerconnections/<duid>/<streamId>, and watches the session for its end.
     */
    private void join() {
        sessionRef = FirebaseDatabase.getInstance(firebaseApp)
                .getReference(Constants.FIREBASE_SESSIONS_REF).child(params.sessionId);
        // An answer left from an earlier relay to this stream would be taken for this one.
        sessionRef.child(Constants.Firebase.PEERCONNECTIONS).child(params.streamId).setValue(null);
        // Added after the stale-answer clear; from here on, a removed session finishes the
        // activity.
        sessionRef.addValueEventListener(sessionListener);

        // Audio settings change only when focus was granted.
        holdsAudioFocus = audioFocusControl.requestCallAudioFocus();
        if (holdsAudioFocus) {
            audioFocusControl.setAudioConfig();
        }

        // The phone is the other end on the same network: host candidates suffice.
        connection = new Connection(params.duid, Connection.PeerConnectionType.TO_REMOTE, factory,
                new ArrayList<PeerConnection.IceServer>());
        // Both calls tie the connection to the full-screen renderer that shows the phone's
        // forwarded video.
        connection.createVideoRenderer(remoteVideoView);
        connection.setSurface(remoteVideoView);
        // Only FAILED ends the relay; other states, such as DISCONNECTED, are ignored. The result
        // is moved to the main thread before finish is called.
        disposables.add(connection.getIceConnectionState()
                .filter(new Predicate<PeerConnection.IceConnectionState>() {
                    @Override
                    public boolean test(PeerConnection.IceConnectionState state) throws Exception {
                        return state == PeerConnection.IceConnectionState.FAILED;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PeerConnection.IceConnectionState>() {
                    @Override
                    public void accept(PeerConnection.IceConnectionState state) throws Exception {
                        Timber.d("relay ICE failed, closing");
                        finish();
                    }
                }));

        // Reads this peer's inbox under streamId, and subscribeToSession delivers its messages to
        // the Receiver callbacks below.
        signaling = new FirebaseSignalTransport(sessionRef, params.streamId);
        signaling.subscribeToSession(this);

        // Copied into a final local for use inside the anonymous classes.
        final String phoneId = params.duid;
        // The offer is published before local candidates are gathered, and the gathered list is
        // then sent as one message. An error anywhere in this chain is only logged and closes
        // nothing.
        disposables.add(connection.createOffer()
                .flatMap(new Function<SessionDescription, SingleSource<ArrayList<IceCandidate>>>() {
                    @Override
                    public SingleSource<ArrayList<IceCandidate>> apply(SessionDescription offer) throws Exception {
                        Timber.d("sending relay offer to %s", phoneId);
                        signaling.publish(phoneId, offer);
                        return connection.getNewIceCandidates();
                    }
                })
                .subscribe(new Consumer<ArrayList<IceCandidate>>() {
                    @Override
                    public void accept(ArrayList<IceCandidate> iceCandidates) throws Exception {
                        signaling.publish(phoneId, iceCandidates);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.e(throwable, "relay offer failed");
                    }
                }));
    }

    @Override
    public void onSdpReceived(String id, SessionDescription sdp) {
        // Messages that arrive before join, or from any peer other than the phone, are ignored.
        if (connection == null || !id.equals(params.duid)) {
            return;
        }
        // Only the first answer is applied; offers and repeated answers are dropped.
        if (sdp.type == SessionDescription.Type.ANSWER && !connection.isSdpAnswerHandled()) {
            Timber.d("got relay answer from %s", id);
            connection.setRemoteAnswer(sdp).subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    Timber.d("relay answer set");
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Timber.e(throwable, "relay answer failed");
                }
            });
        }
    }

    @Override
    public void onIceCandidatesReceived(String id, ArrayList<IceCandidate> iceCandidates) {
        // Accepts candidates from the phone only; before join, connection is null and they are
        // dropped.
        if (connection != null && id.equals(params.duid)) {
            connection.setRemoteIceCandidates(iceCandidates);
        }
    }

    @Override
    public void onIsRelayedStateChange(boolean isRelayed) {
        // only the phone's concern
    }

    /**
     * Ends the current relay: stops listening, removes what this peer wrote to the session,
     * releases the peer connection and audio focus and signs out.
     */
    private void leave() {
        // Does nothing when no relay runs, so handleIntent and onDestroy may both call it.
        if (params == null) {
            return;
        }
        Timber.d("leaving relay of session %s", params.sessionId);
        // clear rather than dispose, so the same composite can hold the next join's subscriptions.
        disposables.clear();
        if (sessionRef != null) {
            sessionRef.removeEventListener(sessionListener);
            DatabaseReference peerConnections = sessionRef.child(Constants.Firebase.PEERCONNECTIONS);
            // signaling is set only by join, so after a sign-in that never joined, nothing has
            // been written to the session.
            if (signaling != null) {
                signaling.unsubscribeSession();
                // Removes what this peer published to the phone at
                // peerconnections/<duid>/<streamId>, then this peer's own inbox.
                peerConnections.child(params.duid).child(params.streamId).setValue(null);
                peerConnections.child(params.streamId).setValue(null);
            }
        }
        if (connection != null) {
            connection.destroy();
        }
        if (holdsAudioFocus) {
            audioFocusControl.restoreAudioConfig();
            audioFocusControl.releaseAudioFocus();
            holdsAudioFocus = false;
        }
        // firebaseApp is set whenever params is, so it is non-null here.
        FirebaseAuth.getInstance(firebaseApp).signOut();
        // Once params is null, pending sign-in callbacks return early and handleIntent treats any
        // cancel as matching.
        params = null;
        sessionRef = null;
        signaling = null;
        connection = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The relay lasts while it is shown.
        if (!isFinishing() && !isChangingConfigurations()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // leave runs first, while the renderer still exists for the connection being destroyed,
        // and the renderer is released before the EGL context it draws with.
        leave();
        remoteVideoView.release();
        eglBase.release();
        super.onDestroy();
    }
}
