/*
 * Exchanges WebRTC signalling data through the Realtime Database below one session node. Each
 * device reads its own inbox at peerconnections/<ownDeviceId>, whose children are keyed by sender
 * id and hold that sender's sdp and iceCandidates. publish writes into the opponent's inbox under
 * the own id, so for devices A and B, A's offer lands at peerconnections/B/A/sdp.
 * subscribeToSession attaches the listeners that unsubscribeSession later detaches, and
 * acknowledge deletes a sender's entry once it has been consumed.
 */
package com.selnevio.kahuna.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.selnevio.kahuna.di.Injector;
import com.selnevio.kahuna.firebase.parsing.FirebaseIceCandidate;
import com.selnevio.kahuna.interfaces.SignalTransport;

import java.util.ArrayList;

import javax.inject.Inject;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import timber.log.Timber;

public class FirebaseSignalTransport implements SignalTransport {
    private final String ownDeviceId;

    @Inject
    FirebaseDatabase firebaseDatabase;
    private DatabaseReference sessionRoot;

    /**
     * Kept so unsubscribeSession can detach the same instances that subscribeToSession attached.
     */
    private ValueEventListener eventListener;
    private ValueEventListener isBeingRelayedEventListener;
    /**
     * Own inbox, fixed at construction as sessionRoot/peerconnections/<ownDeviceId>.
     */
    private DatabaseReference deviceRoot;

    public FirebaseSignalTransport(DatabaseReference sessionRoot, String ownDeviceId) {
        // A TV builds no AppComponent; it hands in the session reference of its own app instead.
        if (Injector.INSTANCE.getAppComponent() != null) {
            Injector.INSTANCE.getAppComponent().inject(this);
        }
        this.sessionRoot = sessionRoot;
        this.ownDeviceId = ownDeviceId;
        deviceRoot = sessionRoot.child("peerconnections").child(ownDeviceId);
    }


    @Override
    public void publish(String opponentId, Object message) {
        Timber.v("publish %s - %s ", opponentId, message);
        // Only SessionDescription messages and non-empty ArrayList messages are written; other
        // types and empty lists are dropped silently.
        if (message instanceof SessionDescription) {
            sessionRoot.child("peerconnections").child(opponentId).child(ownDeviceId).child("sdp").setValue(message);
        } else if (message instanceof ArrayList) {
            if (((ArrayList) message).size() > 0) {
                // Copies the elements into a fresh ArrayList<IceCandidate>. setValue then replaces
                // the stored iceCandidates list, so a call carrying only new candidates overwrites
                // the earlier ones instead of adding to them.
                ArrayList<IceCandidate> enforceArrayTypeInFirebase = new ArrayList<>();
                enforceArrayTypeInFirebase.addAll((ArrayList<IceCandidate>) message);
                sessionRoot.child("peerconnections").child(opponentId).child(ownDeviceId).child("iceCandidates").setValue(enforceArrayTypeInFirebase);
            }
        }
    }

    @Override
    public void subscribeToSession(Receiver receiver) {
        // A value listener gets the whole inbox on every change. Each sender's sdp and candidates
        // are therefore passed on again whenever any entry changes, and receivers can see repeats.
        eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Timber.d("sessions inbox change %s", dataSnapshot.getValue());
                if (dataSnapshot.getValue() != null) {
                    //for each peerconnection pass its sdp and ice candidates to the receiver
                    for (DataSnapshot peerConnection : dataSnapshot.getChildren()) {
                        String fromId = peerConnection.getKey();
                        Timber.v("peerconnection key %s", fromId);
                        // The child key is the sender id. sdp and iceCandidates may each be
                        // absent, for example for a sender that has sent candidates but no
                        // description yet.
                        SdpIcePair icePair = peerConnection.getValue(SdpIcePair.class);
                        if (icePair != null) {
                            if (icePair.getSdp() != null) {
                                receiver.onSdpReceived(fromId, icePair.getSdp().getSessionDescription());
                            }
                            if (icePair.getIceCandidates() != null) {
                                ArrayList<IceCandidate> rawIceCandidates = new ArrayList<>();
                                for (FirebaseIceCandidate candidate : icePair.getIceCandidates()) {
                                    rawIceCandidates.add(candidate.getIceCandidate());
                                }
                                receiver.onIceCandidatesReceived(fromId, rawIceCandidates);
                            }
                        }
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                Timber.e("error reading peerconnections", error);
            }
        };
        deviceRoot.addValueEventListener(eventListener);

        // The presence of the node decides the state, not its content: any value gives true and a
        // missing node gives false. Firebase also delivers the current state once, right after
        // registration.
        isBeingRelayedEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    receiver.onIsRelayedStateChange(true);
                } else {
                    receiver.onIsRelayedStateChange(false);
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                Timber.e("error reading isbeingrelayed", error);
            }
        };
        sessionRoot.child("peerconnections").child(ownDeviceId + "-relay").addValueEventListener(isBeingRelayedEventListener);

    }

    @Override
    public void unsubscribeSession() {
        // Nothing happens if subscribeToSession was never called, because that method sets both
        // listeners together.
        if (eventListener != null) {
            deviceRoot.removeEventListener(eventListener);
            sessionRoot.child("peerconnections").child(ownDeviceId + "-relay").removeEventListener(isBeingRelayedEventListener);
        }
    }

    @Override
    public void sendSessionKeepAlive() {
        // Uses the server's clock rather than the device's.
        sessionRoot.child("timeStamp").setValue(ServerValue.TIMESTAMP);
    }

    @Override
    public void acknowledge(String id) {
        // For id B this deletes peerconnections/<ownDeviceId>/B with its sdp and candidates, which
        // fires the inbox listener again without that sender.
        deviceRoot.child(id).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Timber.d("deleted sdp and ice for %s", id);
                } else {
                    Timber.w("could not delete sdp and ice for %s", id);
                }
            }
        });
// also delete relay object in RTDB
        if (id.endsWith("-relay")) {
            // For id B-relay the node peerconnections/B-relay is deleted as well. If that is this
            // device's own relay node, the relayed listener then reports false.
            sessionRoot.child("peerconnections").child(id).removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        Timber.d("deleted device root for %s", id);
                    } else {
                        Timber.d("could not delete relay device root for %s", id);
                    }
                }
            });
        }
    }
}
