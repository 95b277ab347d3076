/*
 * Handles incoming FCM data messages and turns incomingCall pushes into call notifications.
 * onMessageReceived first requires a locally stored verified phone number. It then either rejects
 * the call by deleting its session, when another call is active, or passes the call to
 * handleIncomingCall. That method resolves the caller in the address book and shows the
 * incoming-call notification. It then watches sessions/<sessionId> until the session disappears or
 * some device marks it handled. Prefser over the private shared preferences supplies the phone
 * number and the cached session key.
 */
package com.selnevio.kahuna.firebase;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Query;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.di.Injector;
import com.selnevio.kahuna.notifications.Notifications;
import com.selnevio.kahuna.util.Constants;

import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

public class PushNotificationService extends FirebaseMessagingService {

    @Inject
    ApplicationAccess applicationAccess;
    /**
     * Not injected but built in onCreate, so it is null before the service is created.
     */
    Prefser prefser;


    @Override
    public void onCreate() {
        super.onCreate();
        Injector.INSTANCE.getAppComponent().inject(this);
        prefser = new Prefser(getApplicationContext().getSharedPreferences(Constants.SharedPrefs.SHARED_PREFS_KEY, Context.MODE_PRIVATE));
        // Every creation of the service cancels the ongoing-call notification, whether or not a
        // call is in progress.
        Notifications.cancelOnGoingCallNotification(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Timber.d("Message received: %s", remoteMessage);
        String ownPhoneNumber = prefser.get("verifiedPhoneNumber", String.class, null);
        // Without a verified number the message is not processed at all; the local state is
        // cleared instead.
        if (ownPhoneNumber == null) {
            Timber.e("Received push notification without locally stored phone number, deleting local data");
            applicationAccess.clearLocalState();
        } else {
            if (remoteMessage.getData().size() > 0) {
                Timber.d("push notification data: %s", remoteMessage.getData());
                // A data payload without a "type" key, or with a type other than incomingCall, is
                // ignored.
                if ("incomingCall".equals(remoteMessage.getData().get("type"))) {
                    String cachedSessionKey = prefser.get("cachedSession", String.class, null);
                    String sessionId = remoteMessage.getData().get("sessionId");
                    Timber.d("cached session key: %s", cachedSessionKey);
                    // A second call is rejected only when a cached session key exists and
                    // ApplicationAccess also reports an active session; either condition alone
                    // lets the call through.
                    if (cachedSessionKey != null && applicationAccess.isSessionActive()) {
                        Timber.d("Rejecting second incoming call, already a call ongoing");
                        // remove session
                        FirebaseDatabase.getInstance(FirebaseApp.getInstance(getString(R.string.app_name))).getReference("sessions").child(sessionId).setValue(null);
                    } else {
                        handleIncomingCall(sessionId, ownPhoneNumber, remoteMessage);
                    }
                }
            } else {
                // Reached only when the data map is empty.
                Timber.w("push notification type is unhandled");
            }
        }
    }

    private void handleIncomingCall(final String sessionId, final String ownPhoneNumber, RemoteMessage remoteMessage) {
        // Without READ_CONTACTS permission the caller cannot be resolved, so only a missed-call
        // notification is shown, with the raw caller number and no name.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            Query q = Contacts.getQuery();
            // Matches the caller value against each contact's normalized phone number; when
            // several contacts match, only the first is used.
            q.whereEqualTo(Contact.Field.PhoneNormalizedNumber, remoteMessage.getData().get("caller"));
            List<Contact> contacts = q.find();
            // if phone number not in address book, do not raise popup
            if (contacts.isEmpty()) {
                Timber.w("Incoming call from contact not in phone book");
            } else {
                final String deviceId = remoteMessage.getData().get("duid");
                final Contact contact = contacts.get(0);
                Notifications.showIncomingCall(getApplicationContext(), sessionId, contact, deviceId, false);

                final FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance(FirebaseApp.getInstance(getString(R.string.app_name)));
                // Firebase calls this listener once right away with the current session and again
                // on every change. A session already deleted before registration therefore yields
                // an immediate missed-call notification.
                firebaseDatabase.getReference("sessions").child(sessionId).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Timber.d("Incoming call(Notification) onDataChange");
                        if (dataSnapshot.getValue() == null) {
                            Timber.d("Incoming call(notification) ring out/cancelled");
                            Notifications.cancelCurrentNotification(getApplicationContext());
                            // Shows the contact's first stored number, not the caller value from
                            // the push.
                            Notifications.showMissedCallNotification(getApplicationContext(), contact.getDisplayName(), contact.getPhoneNumbers().get(0).getNumber());
                            firebaseDatabase.getReference("sessions").child(sessionId).removeEventListener(this);
                        } else {
                            // handled/<ownPhoneNumber> holds the id of the device that took the
                            // call for this number. With value X while getClientUniqueId() returns
                            // Y, the notification here is cancelled; with X on both sides it is
                            // kept, and the comparison ignores case.
                            String handlingDeviceId = (String) dataSnapshot.child("handled").child(ownPhoneNumber).getValue();
                            if (handlingDeviceId != null && !handlingDeviceId.isEmpty()) {
                                if (!handlingDeviceId.equalsIgnoreCase(applicationAccess.getClientUniqueId())) {
                                    Timber.d("Incoming call(notification) handled on " + handlingDeviceId);
                                    Notifications.cancelCurrentNotification(getApplicationContext());
                                } else {
                                    Timber.d("Incoming call(notification) handled locally ");
                                }
                                Timber.d("Clearing session listener");
                                // Once any device has handled the call, the listener is detached,
                                // so later session changes no longer touch the notification.
                                firebaseDatabase.getReference("sessions").child(sessionId).removeEventListener(this);
                            } else {
                                Timber.d("Incoming call(notification) not handled on any device yet.. waiting to answer on at least one device to dismiss");
                            }
                        }


                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Timber.w("onCancelled %s", databaseError.toException());
                    }
                });

            }
        } else {
            Notifications.showMissedCallNotification(getApplicationContext(), null, remoteMessage.getData().get("caller"));
        }
    }
}
