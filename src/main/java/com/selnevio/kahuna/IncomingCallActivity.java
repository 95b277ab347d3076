/*
 * Shows a full-screen incoming-call screen over the lock screen for the session described by its
 * launch intent, after finding the caller among the device contacts. It watches the Firebase node
 * sessions/<sessionId> and closes when the node disappears or another device takes the call.
 * Accepting joins the session through the injected application and opens CallActivity; declining
 * hands a DECLINED session record to rejectWithDelay. A 62-second timer and accept/reject
 * broadcasts also close the screen. onPause re-posts the incoming-call notification if the user
 * leaves without answering, and onDestroy cancels that notification, the timer and the listener.
 */
package com.selnevio.kahuna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Query;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.call.CallActivity;
import com.selnevio.kahuna.call.SessionData;
import com.selnevio.kahuna.di.Injector;
import com.selnevio.kahuna.notifications.Notifications;
import com.selnevio.kahuna.util.AnalyticsEventTracker;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.EnforceAppVersionActivity;
import com.selnevio.kahuna.util.Reason;
import com.selnevio.kahuna.widget.IncomingCallView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import timber.log.Timber;

public class IncomingCallActivity extends EnforceAppVersionActivity {

  private static final String SCREEN_NAME = "IncomingCallScreen";

  @Inject
  ApplicationAccess application;

  private String phoneNumber;
  private String sessionId;
  private String deviceId;
  private BroadcastReceiver mReceiver;
  private Disposable timerDisposable;
  private ValueEventListener sessionListener;
  /**
   * Set as soon as the user taps accept or decline, so onPause no longer re-posts the
   * incoming-call notification.
   */
  private boolean callHandled = false;
  /**
   * First contact whose normalized number matches the caller; the activity finishes when there is
   * none.
   */
  private Contact contact;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Uses the named FirebaseApp set up in SelnevioApplication; on a TV device that app is never
    // initialized, so this lookup depends on the non-TV branch having run.
    FirebaseDatabase firebaseDatabase =
      FirebaseDatabase.getInstance(FirebaseApp.getInstance(getString(R.string.app_name)));

    // These flags let the screen appear and wake the display while the device is locked.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
      | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    sessionId = getIntent().getStringExtra(Constants.INTENT.SESSION_ID);
    phoneNumber = getIntent().getStringExtra(Constants.PHONE_NUMBER);
    deviceId = getIntent().getStringExtra(Constants.INTENT.DEVICE_ID);
    Date ringStart = (Date) getIntent().getSerializableExtra(Constants.RING_START);

    // All four extras are required. On a miss the activity finishes before injection and before
    // the listener is added, so onDestroy finds sessionListener null and skips removal.
    if (sessionId == null || phoneNumber == null || deviceId == null || ringStart == null) {
      Timber.e("SessionId phoneNumber deviceId is %s %s %s %s!", sessionId, phoneNumber, deviceId, ringStart);
      finish();
      return;
    }

    // Injection must come before the listener and the buttons, since both use the application
    // field.
    Injector.INSTANCE.getAppComponent().inject(this);

    sessionListener = firebaseDatabase.getReference("sessions")
      .child(sessionId)
      .addValueEventListener(new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          Timber.d("Incoming call(fullscreen) mode onDataChange");
          // A null value means the session node was removed because the call rang out or was
          // cancelled.
          if (dataSnapshot.getValue() == null) {
            Timber.d("Incoming call(fullscreen) ring out/cancelled");
            firebaseDatabase.getReference("sessions")
              .child(sessionId)
              .removeEventListener(this);
            finish();
          } else {
            // sessions/<id>/handled/<own phone number> holds the id of the device that took the
            // call.
            String handlingDeviceId = (String) dataSnapshot.child("handled")
              .child(application.getPhoneNumber())
              .getValue();

            // Null or empty means nobody has handled the call yet, so the listener stays attached.
            if (handlingDeviceId == null || handlingDeviceId.isEmpty()) {
              Timber.d("Incoming call(fullscreen) empty callback");
            } else {
              // Removed once the call is handled, so later changes to the node can no longer close
              // this screen.
              firebaseDatabase.getReference("sessions")
                .child(sessionId)
                .removeEventListener(this);

              Timber.d("Incoming call(fullscreen) picked up on " + handlingDeviceId);
              // When this device handled the call, the screen stays open, because the accept path
              // finishes it after starting CallActivity.
              if (!handlingDeviceId.equals(application.getClientUniqueId())) {
                finish();
              }
            }
          }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
          Timber.w("onCancelled %s", databaseError.toException());
        }
      });
    // The lookup runs after the listener is attached, so an unknown caller still leaves a listener
    // for onDestroy to remove.
    Query q = Contacts.getQuery();
    q.whereEqualTo(Contact.Field.PhoneNormalizedNumber, phoneNumber);

    List<Contact> contacts = q.find();
    contact = contacts.isEmpty() ? null : contacts.get(0);

    if (contact == null) {
      finish();
      return;
    }

    setContentView(R.layout.activity_incoming_call);
    IncomingCallView view = (IncomingCallView) findViewById(R.id.incoming_call_view);
    // Falls back to the raw phone number when the contact has no display name; the photo URI is
    // parsed only when present.
    view.setContactDetails(contact.getDisplayName() != null ? contact.getDisplayName() : phoneNumber,
      contact.getPhotoUri() == null ? null : Uri.parse(contact.getPhotoUri()));


    // touchResults emits true for accept and false for decline.
    view.touchResults().subscribe(new Consumer<Boolean>() {
      @Override
      public void accept(Boolean accepted) throws Exception {
        callHandled = true;
        if (accepted) {
          // The screen finishes only after the join succeeds; a failed join is only logged,
          // leaving the screen up until the timer or a session change closes it.
          application.joinSession(sessionId, phoneNumber, deviceId, ringStart)
            .subscribe(new Consumer<Boolean>() {
              @Override
              public void accept(Boolean aBoolean) throws Exception {
                startActivity(new Intent(IncomingCallActivity.this, CallActivity.class));
                finish();
              }
            }, throwable -> Timber.e(throwable, "Joining session %s failed", sessionId));

        } else {
          // Record for this device in the recipient role, with its client id, phone number and the
          // original ring start.
          SessionData sessionData = new SessionData(sessionId, Constants.Role.RECIPIENT,
            application.getClientUniqueId(), application.getPhoneNumber(), ringStart);
          sessionData.setEndCallReason(Reason.DECLINED);

          application.rejectWithDelay(sessionData);
          finish();
        }

      }
    });
    // Closes the screen 62 seconds after creation even if no session update or tap arrives; the
    // callback is delivered on the main thread.
    timerDisposable = Observable.timer(62, TimeUnit.SECONDS)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Consumer<Long>() {
        @Override
        public void accept(Long aLong) throws Exception {
          Timber.d(
            "MD to avoid becoming an orphan activity in system recent");
          finish();
        }
      });
  }

  @Override
  public void onBackPressed() {
    // Back is ignored, so the call has to be accepted, declined or left to time out.
    return;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Unregisters the receiver created in onResume; each resume makes a new one, so this pairing
    // keeps registrations balanced.
    unregisterReceiver(mReceiver);

    // The notification comes back only when the screen is left while still active and unanswered,
    // for example after pressing Home.
    if (sessionId != null && contact != null && deviceId != null && !isFinishing() && !callHandled) {
      Notifications.showIncomingCall(this, sessionId, contact, deviceId, true);
    }
  }

  @Override
  public void onDestroy() {
    // -1 means the intent carried no notification id, so nothing is cancelled.
    int notificationId = getIntent().getIntExtra(Constants.NOTIFICATION_ID, -1);

    if (notificationId != -1) {
      Notifications.cancel(this, notificationId);
    }

    if (timerDisposable != null && !timerDisposable.isDisposed()) {
      timerDisposable.dispose();
      timerDisposable = null;
    }

    // Removes the listener when the screen is destroyed before the session was removed or handled.
    if (sessionListener != null) {
      FirebaseDatabase.getInstance(FirebaseApp.getInstance(getString(R.string.app_name)))
        .getReference("sessions").child(sessionId).removeEventListener(sessionListener);
    }

    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    IntentFilter intentFilter = new IntentFilter();
    // Accept and reject actions broadcast from elsewhere, such as the notification, close this
    // screen.
    intentFilter.addAction(Constants.ACTION_ACCEPT_CALL);
    intentFilter.addAction(Constants.ACTION_REJECT_CALL);
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        finish();
      }
    };
    registerReceiver(mReceiver, intentFilter);
    AnalyticsEventTracker.screen(this, SCREEN_NAME);
  }
}
