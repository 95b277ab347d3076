/*
 * Manages this device's account and call sessions on top of Firebase Realtime Database, Firebase
 * phone auth and a Prefser preferences store. Each non-empty number pushed into the phoneNumber
 * subject checks this device's entry under users/{phone}/devices, starts the TURN server listener
 * and builds a Tokens object whose access tokens are forwarded into accessToken. Registration runs
 * registerUser, then optionally provideVerificationCode, and on sign-in writes the user record
 * before saving the number, which feeds that same pipeline. Calls go through createSession or
 * joinSession, which publish a LiveSession into the session subject and attach status listeners
 * that endSession later removes. The cached phone number, consent flag and active session id live
 * in preferences, under verifiedPhoneNumber, consented and cachedSession.
 */
package com.selnevio.kahuna.app;

import android.content.Context;
import android.provider.Settings;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.github.pwittchen.prefser.library.rx2.TypeToken;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.call.LiveSession;
import com.selnevio.kahuna.call.SessionData;
import com.selnevio.kahuna.contactlist.RecentContact;
import com.selnevio.kahuna.firebase.FirebaseSignalTransport;
import com.selnevio.kahuna.firebase.Tokens;
import com.selnevio.kahuna.firebase.parsing.FirebaseIceServer;
import com.selnevio.kahuna.util.AnalyticsEventTracker;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.Utils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

import timber.log.Timber;

/**
 * Holds a single session subject and a single pair of call-status listener fields, so it tracks
 * one call at a time. A new createSession or joinSession replaces the session subject.
 */
public class ApplicationAccess {
  private final FirebaseAuth firebaseAuth;
  private final Prefser prefs;
  private final PeerConnectionFactory peerConnectionFactory;
  /**
   * Set by listenToCallStatus for the current session and nulled by clearListeners. It fires
   * endSession when the session node disappears.
   */
  private ValueEventListener callClearedListener;
  /**
   * Set by listenToCallStatus and nulled by clearListeners. It fires endSession when another
   * device of the same account marks the call as handled.
   */
  private ValueEventListener callHandledListener;
  /**
   * Kept so that listenToTurnTokens can detach the previous listener before attaching a new one
   * each time a phone number is published.
   */
  private ValueEventListener turnTokensListener;
  /**
   * Root of the "users" node, keyed by phone number.
   */
  private DatabaseReference allUsersReference;
  private DatabaseReference sessionsReference;
  private DatabaseReference turnTokensReference;
  private Context appContext;
  /**
   * Replaced with a new instance for every non-empty phone number published.
   */
  private Tokens tokens;
  /**
   * Lazily filled by getClientUniqueId and then reused for every device and session path.
   */
  private String clientUniqueId;

  /**
   * Recreated by each registerUser call. It emits the verification id when an SMS code is sent,
   * completes once the user record is written, and errors on any verification, sign-in or write
   * failure.
   */
  public BehaviorSubject<String> registrationAttempt;

  /**
   * Latest ICE server list. An error here runs clearLocalState through the constructor
   * subscription, and once errored the subject accepts no further values.
   */
  public BehaviorSubject<ArrayList<PeerConnection.IceServer>> turnServers = BehaviorSubject.create();
  public BehaviorSubject<String> accessToken = BehaviorSubject.create();
  /**
   * Null when no call exists. A subject that has completed, or has no value, counts as no active
   * call for isSessionActive.
   */
  public BehaviorSubject<LiveSession> session;
  /**
   * Every non-empty value starts the device, TURN and token setup wired in the constructor.
   */
  public BehaviorSubject<String> phoneNumber = BehaviorSubject.create();

  /**
   * The subscriptions are attached before the cached number is published. Because phoneNumber is a
   * BehaviorSubject, a number pushed earlier would be replayed to them anyway.
   */
  public ApplicationAccess(Context context, FirebaseDatabase rdb,
      FirebaseAuth firebaseAuth, Prefser prefs, PeerConnectionFactory peerConnectionFactory) {
    appContext = context;
    this.prefs = prefs;
    this.peerConnectionFactory = peerConnectionFactory;
    this.firebaseAuth = firebaseAuth;
    allUsersReference = rdb.getReference("users");
    sessionsReference = rdb.getReference("sessions");
    turnTokensReference = rdb.getReference("turnTokens");
    Utils.forceUpdateCheck(context);

    //clear local state if cant contact Turn server
    turnServers.doOnError(throwable -> clearLocalState()).subscribe(Utils.noop, Utils.noop);

    // Runs on the io scheduler and drops empty strings. flatMap merges the access-token stream of
    // each Tokens created here into accessToken.
    phoneNumber
        .observeOn(Schedulers.io())
        .filter(phoneNumber -> !phoneNumber.isEmpty())
        .flatMap(phoneNumber -> {
          Timber.d("MD listenToTurnTokens phoneNumber " + phoneNumber);
          // These three calls are side effects that run once per non-empty number.
          ensureDeviceFieldInDb(phoneNumber);
          listenToTurnTokens();
          AnalyticsEventTracker.identifyMobile(appContext, phoneNumber);
          //prepare token
          tokens =
              new Tokens(phoneNumber, FirebaseAuth.getInstance(FirebaseApp.getInstance(context.getString(R.string.app_name))), context);
          // The emissions of this stream become accessToken values through the subscriber below.
          return tokens.accessToken;
        })
        .subscribe(accessToken::onNext);

    //automatically start listening when a cached phone number exists
    if(getPhoneNumber() != null) {
      // getPhoneNumber falls back to an empty string, so this publishes even when nothing is
      // stored. The filter in the pipeline above then drops that empty value.
      phoneNumber.onNext(getPhoneNumber());
    }
  }

  /**
   * Helper to make sure that the /users/{phone}/devices/{deviceOrInstanceId} key exists & matches the current FCM token
   * @param phoneNumber (string): phone number to update device for
   */
  private void ensureDeviceFieldInDb(String phoneNumber) {
    // Reads users/{phone}/devices/{clientId} once. It writes only when the stored platform is not
    // "android" or the stored fcmToken differs from the current token.
    allUsersReference.child(phoneNumber).child("devices").child(getClientUniqueId())
                     .addListenerForSingleValueEvent(new ValueEventListener() {
                       @Override
                       public void onDataChange(DataSnapshot dataSnapshot) {
                         // Without a current token nothing is written here. A later
                         // saveFCMTokenToRTDB call with a token fills the entry in.
                         if(getFCMToken() == null) {
                           Timber.d("RTDB FCM token is not valid, wait for it");
                         } else if(dataSnapshot.getValue() != null &&
                             dataSnapshot.hasChildren() &&
                             dataSnapshot.child("platform") != null &&
                             dataSnapshot.child("fcmToken") != null &&
                             dataSnapshot.child("platform").getValue() != null &&
                             dataSnapshot.child("fcmToken").getValue() != null &&
                             dataSnapshot.child("platform").getValue().equals("android") &&
                             dataSnapshot.child("fcmToken").getValue().equals(getFCMToken())) {
                           Timber.d("RTDB device field is valid");
                           // user has a /users/{phone}/devices/{himself} key
                         } else {
                           Timber.d("RTDB device field is not valid or up to date, updating");
                           // This covers a missing node as well as a stale token or platform.
                           saveFCMTokenToRTDB(getFCMToken());
                         }
                       }

                       @Override
                       public void onCancelled(DatabaseError databaseError) {
                         // A cancelled read is only logged, so the device entry stays unchecked
                         // until the next phone number is published.
                         Timber.w("ensureDeviceField was cancelled %s - %s - %s",
                             databaseError.getMessage(), databaseError.getCode(), databaseError.getDetails());
                       }
                     });
  }

  /**
   * Helper to update a RTDB /users/{phoneNumber}/devices/{deviceId} entry
   * @param token (string): FCM token
   */
  public void saveFCMTokenToRTDB(String token) {
    // registered or waiting for registration callback to finish
    Timber.d("MD saveFCMToken");
    // This subscribes to the phone number subject, so the token is written once, for the current
    // number or, if there is none yet, for the first non-empty number published.
    phoneNumber
        .observeOn(Schedulers.io())
        .filter(phoneNumber -> !phoneNumber.isEmpty())
        .take(1)
        .subscribe(phoneNumber -> {
          Timber.d("MD saveFCMTokenToRTDB for phoneNumber " + phoneNumber);
          Map<String, Object> deviceRoot = new HashMap<>(); // dont overwrite other settings
          deviceRoot.put("fcmToken", token);
          deviceRoot.put("platform", "android");
          // Targets the same users/{phone}/devices/{clientId} node that ensureDeviceFieldInDb
          // checks and that handleSignInSuccess creates.
          allUsersReference.child(phoneNumber).child("devices").child(getClientUniqueId()).updateChildren(deviceRoot, (databaseError, databaseReference) -> {
            if (databaseError == null) {
              Timber.d("MD Successfully updated FCM token in RTDB");
            } else {
              Timber.d("MD Failed to update FCM token", databaseError);
            }
          });
        });
  }

  /**
   * Tries ANDROID_ID first and falls back to the named FirebaseApp's instance id. The result is
   * cached, so it is still used after clearLocalState deletes the instance id. It throws a
   * RuntimeException when both sources are null or empty.
   */
  public String getClientUniqueId() {
    if(clientUniqueId == null || clientUniqueId.isEmpty()) {
      clientUniqueId = Settings.Secure.getString(appContext.getContentResolver(),
          Settings.Secure.ANDROID_ID);
      if (clientUniqueId == null
          || clientUniqueId.isEmpty()) {
        Timber.e("Failed getting android ID, using instanceId: %s",
            FirebaseInstanceId.getInstance(FirebaseApp.getInstance(appContext.getString(R.string.app_name))).getId());
        //If that fails fall back to the Firebase instance ID
        clientUniqueId = FirebaseInstanceId.getInstance(FirebaseApp.getInstance(appContext.getString(R.string.app_name))).getId();
        if (clientUniqueId == null
            || clientUniqueId.isEmpty()) {
          throw new RuntimeException("Failed getting android ID or FirebaseInstanceId");
        }
      }
    }
    return clientUniqueId;
  }

  /**
   * Returns an empty string when no number is stored, whereas isUserRegistered reads the same key
   * with a null default.
   */
  public String getPhoneNumber() {
    return prefs.get("verifiedPhoneNumber", String.class, "");
  }

  /**
   * The number is persisted before it is published, so code reacting to the emission already sees
   * it through getPhoneNumber.
   */
  private void saveVerifiedPhoneNumber(String phoneNumber) {
    prefs.put("verifiedPhoneNumber", phoneNumber);
    this.phoneNumber.onNext(phoneNumber);
  }

  /**
   * The result can be null before the token has been issued, and ensureDeviceFieldInDb checks for
   * exactly that case.
   */
  private String getFCMToken() {
    return FirebaseInstanceId.getInstance(FirebaseApp.getInstance(appContext.getString(R.string.app_name))).getToken();
  }

  /**
   * Method that listens for the ICE Turn servers used when making or answering a call
   */
  private void listenToTurnTokens() {
    // Without this removal, each newly published phone number would stack another listener on the
    // same node.
    if (turnTokensListener != null) {
      turnTokensReference.child("turnTokens").removeEventListener(turnTokensListener);
    }
    // The listener is attached at turnTokens/turnTokens, since turnTokensReference already points
    // at "turnTokens". It fires immediately with the current value and again on every change.
    turnTokensListener = turnTokensReference.child("turnTokens")
        .addValueEventListener(new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot dataSnapshot) {
            // A null value means the node is absent. The previously published list then stays
            // current in turnServers.
            if(dataSnapshot.getValue() != null) {
              GenericTypeIndicator<List<FirebaseIceServer>> t = new GenericTypeIndicator<List<FirebaseIceServer>>() {};
              ArrayList<PeerConnection.IceServer> newTurnServers = new ArrayList<>();
              // The data is read as a list of FirebaseIceServer and each entry is converted to a
              // WebRTC IceServer, keeping the same order.
              ArrayList<FirebaseIceServer> iceServers = new ArrayList<>(dataSnapshot.getValue(t));
              for (FirebaseIceServer iceServer : iceServers) {
                newTurnServers.add(iceServer.toIceServer());
              }
              Timber.d("got new turn servers: %s", newTurnServers);
              turnServers.onNext(newTurnServers);
            } else {
              Timber
                  .i("TurnTokens were cleared from FB");
            }
          }

          @Override
          public void onCancelled(DatabaseError databaseError) {
            Timber.i("Error reading turnTokens: %s", databaseError);

            // A permission error only terminates turnServers when a number and an auth user both
            // exist, which in turn triggers clearLocalState. Any other error is just logged.
            if (databaseError.getCode() == DatabaseError.PERMISSION_DENIED) {
              if (isUserRegistered()) {
                turnServers.onError(new Throwable("No FB RTDB access"));
              }
            } else {
              Timber.e("Error reading turnTokens: %s", databaseError);
            }
          }
        });
  }

  /**
   * Checks whether there is a ApplicationAccess#getPhoneNumber and a FirebaseAuth#getCurrentUser is consider as registered
   *
   * @return boolean true == user has registered
   */
  public boolean isUserRegistered() {
    // The null default lets an absent key count as unregistered. Both a stored number and a
    // signed-in user of the named FirebaseApp are required.
    String phoneNumber = prefs.get("verifiedPhoneNumber", String.class, null);
    boolean firebaseAuthUserExists =  FirebaseAuth.getInstance(FirebaseApp.getInstance(appContext.getString(R.string.app_name))).getCurrentUser() != null;
    Timber.d("isUserRegistered, Phone number %s - FBAuth current user != null %s", phoneNumber, firebaseAuthUserExists);
    return phoneNumber != null && firebaseAuthUserExists;
  }

  /**
   * Removes the stored number, signs out and deletes the instance id. The phoneNumber subject and
   * the cached clientUniqueId are left as they are.
   */
  public void clearLocalState() {
    Timber.d("clearLocalState");
    prefs.remove("verifiedPhoneNumber");
    try {
      FirebaseAuth.getInstance(FirebaseApp.getInstance(appContext.getString(R.string.app_name))).signOut();
    } catch (IllegalStateException e) {
      Timber.e("FirebaseApp is not properly initialized");
    }
    try {
      FirebaseInstanceId.getInstance(FirebaseApp.getInstance(appContext.getString(R.string.app_name))).deleteInstanceId();
    } catch (IOException e) {
      Timber.e("Could not delete instanceId!", e);
    }
  }

  /**
   * Each call replaces registrationAttempt. Verification uses a 60-second timeout with callbacks
   * on the main thread, and the caller receives the verification id as its first value.
   */
  public Observable<String> registerUser(String phoneNumber) {
    registrationAttempt = BehaviorSubject.create();
    registrationAttempt.doFinally(() -> {
      registrationAttempt = null;
    });

    PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, TaskExecutors.MAIN_THREAD,
        new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
          @Override
          public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            // This is the automatic path: sign-in happens without code entry, so a subscriber can
            // see completion without ever receiving a verification id.
            signInWithPhoneAuthCredential(phoneAuthCredential)
                .subscribe(handleSignInSuccess(phoneNumber), throwable -> registrationAttempt.onError(throwable));
          }

          @Override
          public void onVerificationFailed(FirebaseException e) {
            registrationAttempt.onError(e);
          }

          @Override
          public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
            Timber.d("onCodeSent %s", verificationId);
            // Stored as the subject's latest value for provideVerificationCode to use.
            registrationAttempt.onNext(verificationId);
          }
        });
    return registrationAttempt;
  }

  //used to sign in after sms code entered
  public void provideVerificationCode(String verificationCode, String phoneNumber) {
    // Builds the credential from the latest verification id, so it must be called after onCodeSent
    // has emitted on the current registrationAttempt.
    PhoneAuthCredential credential =
        PhoneAuthProvider.getCredential(registrationAttempt.getValue(),
            verificationCode);
    signInWithPhoneAuthCredential(credential)
        .subscribe(handleSignInSuccess(phoneNumber), throwable -> registrationAttempt.onError(throwable));
  }

  //used by both automatic and manual sms code entry
  private Completable signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
    Timber.d("signInWithPhoneAuthCredential");
    // Cold: sign-in starts only on subscribe. The returned Task's success or exception becomes
    // completion or error.
    return Completable.create(result -> {

        firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(signIn -> {
              if(signIn.isSuccessful()) {
                Timber.d("signInWithPhoneAuthCredential Successful");
                result.onComplete();
              } else {
                Timber.d("signInWithPhoneAuthCredential Failed");
                result.onError(signIn.getException());
              }
            });
    });
  }

  //used to check if user has consented to terms
  public Single<Boolean> checkUserConsent() {
    // A stored true flag answers without a network read. Otherwise each subscription reads
    // users/{phone}/consented once, and any non-null value means consent; that positive result is
    // not written back to preferences.
    if(prefs.get("consented", Boolean.class, false)) {
      return Single.just(true);
    } else {
      return new Single<Boolean>() {
        @Override
        protected void subscribeActual(SingleObserver<? super Boolean> result) {
          allUsersReference.child(getPhoneNumber()).child("consented")
              .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                  if(dataSnapshot.getValue() != null) {
                    result.onSuccess(true);
                  } else {
                    result.onSuccess(false);
                  }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                  Timber.d("checkUserContent was cancelled with %s %s", databaseError.getCode(), databaseError.getMessage());
                  result.onError(databaseError.toException());
                }
              });
        }
      };
    }
  }

  //used to set that user has consented
  public void setUserConsent() {
    Timber.d("setUserContent");

    // Stores the current ISO-8601 date as the consent value. The local flag is set only after the
    // server acknowledges, so a failed write leaves checkUserConsent querying the database.
    allUsersReference
        .child(getPhoneNumber())
        .child("consented")
        .setValue(Utils.getCurrentIso8601Date(), (databaseError, databaseReference) -> {
          if(databaseError == null) {
            prefs.put("consented", true);
          } else {
            Timber.w("setUserConsent failed with %s %s", databaseError.getCode(), databaseError.getMessage());
          }
        });
  }

  /**
   * Builds a single multi-path update under "users". For phone P and device D the keys are
   * "P/phoneNumber", "P/consented" and "P/devices/D", the last holding fcmToken and platform. The
   * server applies all of them together or none.
   */
  private Action handleSignInSuccess(String phoneNumber) {

    return () -> {
      Map<String, Object> accountRoot = new HashMap<>(); //structure users/{phone}/devices/{deviceId}/
      Map<String, Object> deviceRoot = new HashMap<>();
      accountRoot.put(String.format("%s/%s", phoneNumber, "phoneNumber"), phoneNumber);
      accountRoot.put(String.format("%s/%s", phoneNumber, "consented"), Utils.getCurrentIso8601Date());
      deviceRoot.put("fcmToken", getFCMToken());
      deviceRoot.put("platform", "android");
      accountRoot.put(String.format("%s/%s/%s", phoneNumber, "devices", getClientUniqueId()), deviceRoot);
      allUsersReference.updateChildren(accountRoot, (databaseError, databaseReference) -> {
        if (databaseError == null) {
          Timber.d("Successfully registered new device or account in RTDB");
          // The number is saved only after the write succeeds, which starts the constructor
          // pipeline and only then completes the registration stream.
          saveVerifiedPhoneNumber(phoneNumber);
          registrationAttempt.onComplete();
        } else {
          Timber.d("Failed to register new device or account", databaseError);
          registrationAttempt.onError(databaseError.toException());
        }
      });
    };
  }

  /**
   * The preference key is removed before the users/{phone} subtree is deleted. The instance id is
   * deleted whether or not a number was stored.
   */
  public void unregisterUser() {
    if(prefs.contains("verifiedPhoneNumber")) {
      String phoneNumber = prefs.get("verifiedPhoneNumber", String.class, null);
      prefs.remove("verifiedPhoneNumber");
      allUsersReference.child(phoneNumber).removeValue((databaseError, databaseReference) -> {
        if (databaseError == null) {
          Timber.i("Delete user account completed");
        } else {
          Timber.e("Failed to delete user account", databaseError);
        }
      });
    }

    try {
      FirebaseInstanceId.getInstance(FirebaseApp.getInstance(appContext.getString(R.string.app_name))).deleteInstanceId();
    } catch (IOException e) {
      Timber.d("Could not delete instance ID when unregistering user!", e);
    }
  }

  public DatabaseReference getUserPath() {
    return allUsersReference;
  }

  /**
   * contains and indexOf rely on RecentContact.equals. A match is replaced by the new entry
   * carrying its own count plus the stored count, and the list is then ordered by RecentContact's
   * natural ordering before being saved.
   */
  private void updateRecent(String phoneNumber) {
    TypeToken<List<RecentContact>>
        typeToken = new TypeToken<List<RecentContact>>() {};

    List<RecentContact> currentList = prefs.get("recentContact", typeToken, new ArrayList<RecentContact>());
    RecentContact contactToAdd = new RecentContact(phoneNumber);
    //check if contact exists in list else add to list
    if (currentList.contains(contactToAdd)) {
      int currentIndex = currentList.indexOf(contactToAdd);
      RecentContact currentValue = currentList.get(currentIndex);
      contactToAdd.count += currentValue.count;
      currentList.remove(currentIndex);
      currentList.add(contactToAdd);
    } else {
      currentList.add(contactToAdd);
    }
    //sort by most called
    Collections.sort(currentList);
    //put back
    prefs.put("recentContact", currentList, typeToken);
  }

  /**
   * Method sets up session, listens for session key updates and notifies FCM
   * @param phoneNumber (String): recipient phone number for FCM
   */
  public Single<Boolean> createSession(@NonNull String phoneNumber) {
    // The subject is replaced as soon as this method is called, even if the returned Single is
    // never subscribed.
    session = BehaviorSubject.create();

    // The random id names the node sessions/{id}.
    String sessionId = Utils.randomString(6);
    // create session with session id
    HashMap<String, Object> newSession = new HashMap<>();
    SessionData sessionData = new SessionData(sessionId, Constants.Role.CALLER, getClientUniqueId(), getPhoneNumber(), null);
    // Writes sessions/{id}/push/{recipient} with duid, caller and recipient children in a single
    // update, all keyed by the callee's number.
    newSession.put(String.format("push/%s/duid", phoneNumber),getClientUniqueId());
    newSession.put(String.format("push/%s/caller", phoneNumber),getPhoneNumber());
    newSession.put(String.format("push/%s/recipient", phoneNumber),phoneNumber);
    // Cold: the write and everything after it run on subscribe, and every subscription repeats
    // them with the same id.
    return Single.create(result ->
      sessionsReference
          .child(sessionId)
          .updateChildren(newSession, (databaseError, databaseReference) -> {
            if(databaseError == null) {
              FirebaseSignalTransport signaling = new FirebaseSignalTransport(sessionsReference.child(sessionId), getClientUniqueId());
              // The LiveSession is published only after the write succeeds, and the recent-contact
              // list is updated only then as well.
              session.onNext(new LiveSession(peerConnectionFactory, this, sessionData, signaling));
              updateRecent(phoneNumber);

              signaling.sendSessionKeepAlive();

              // The listeners are attached and the id is cached only after the node exists. This
              // means callClearedListener's first read sees data rather than null.
              listenToCallStatus(sessionId);
              prefs.put("cachedSession", sessionId);
              result.onSuccess(true);
            } else {
              Timber.e("unable to create session %s", databaseError);
              // Completing the subject without a value makes isSessionActive return false.
              session.onComplete();
              result.onError(databaseError.toException());
            }
          }));
  }

  /**
   * Helper to setup RTDB session on callees device
   * @param sessionId {String}: FB RTDB session id
   * @param phoneNumber {String}: phone number of caller
   * @param deviceId {String}: device id of callers device
   * @param ringStart {Date}: timestamp of RTDB session creation by caller
   */
  public Single<Boolean> joinSession(@NonNull String sessionId, String phoneNumber, String deviceId, Date ringStart) {
    // Builds the recipient side without reading the session node. The caller's number and device
    // id come from the parameters, and success is reported before the handled write is confirmed.
    Timber.d("joinSession: %s, %s, %s %s", sessionId, phoneNumber, deviceId, ringStart);
    return Single.create(result -> {
      SessionData sessionData = new SessionData(sessionId, Constants.Role.RECIPIENT, getClientUniqueId(), getPhoneNumber(), ringStart);
      sessionData.setOpponentPhoneNumber(phoneNumber);
      sessionData.setOpponentDeviceId(deviceId);
      updateRecent(phoneNumber);
      FirebaseSignalTransport signaling = new FirebaseSignalTransport(sessionsReference.child(sessionId), getClientUniqueId());
      // createDefault gives the subject a value immediately, unlike createSession, which fills it
      // only after its write.
      session = BehaviorSubject.createDefault(new LiveSession(peerConnectionFactory, this, sessionData, signaling));
      listenToCallStatus(sessionId);
      prefs.put("cachedSession", sessionId);

      // Writing this device's id under handled/{own number} ends the call on the account's other
      // devices through their callHandledListener. This device's own listener ignores it because
      // the id matches its own.
      sessionsReference.child(sessionId).child("handled").child(getPhoneNumber()).setValue(getClientUniqueId()); // mark as handled
      result.onSuccess(true);
    });
  }

  // check for call hangup and call pickup on other end
  private void listenToCallStatus(String sessionId) {
    callClearedListener = new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        // The value is null once the whole session node has been deleted, whether by endSession on
        // either side or by anything else.
        if(dataSnapshot.getValue() == null) {
          Timber.d("RTDB session was cleared, end session");
          endSession(sessionId);
        }
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        Timber.w("onCancelled %s", databaseError);
      }
    };
    callHandledListener = new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        // This listener sits on handled/{own number}, which holds the device id that answered,
        // so any non-empty id other than this device means another device of the same account
        // took the call.
        String recipientId = (String)dataSnapshot.getValue();
        // Only a non-empty id that differs from this device's id, ignoring case, ends the session.
        if(recipientId != null && !recipientId.isEmpty() && !recipientId.equalsIgnoreCase(getClientUniqueId())) {
          Timber.d("Call handled elsewhere, end session");
          endSession(sessionId);
        }
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        Timber.e("call handled listener onCancelled %s", databaseError);
      }
    };
    // Listens on the whole session node, so it fires on every change beneath it. Only the deletion
    // of the node ends the call.
    sessionsReference.child(sessionId)
        .addValueEventListener(callClearedListener);

    sessionsReference.child(sessionId).child("handled").child(getPhoneNumber())
        .addValueEventListener(callHandledListener);
  }

  //remove session listeners
  private void clearListeners(String sessionId) {
    // Removal needs the same reference paths used in listenToCallStatus, including the
    // handled/{own number} path built from getPhoneNumber.
    Timber.d("clearListeners");
    if(callClearedListener != null) {
      sessionsReference.child(sessionId).removeEventListener(callClearedListener);
      callClearedListener = null;
    }

    if(callHandledListener != null) {
      sessionsReference.child(sessionId).child("handled").child(getPhoneNumber())
          .removeEventListener(callHandledListener);
      callHandledListener = null;
    }
  }

  //clean-up session
  public void endSession(@NonNull String sessionId) {
    Timber.d("endSession");

    // The listeners are removed before the node is deleted, so this device's own
    // callClearedListener does not call endSession again for the deletion below.
    clearListeners(sessionId);

    // Deleting the node fires the other party's callClearedListener, which ends the session there
    // too.
    sessionsReference.child(sessionId).setValue(null);

    // The analytics event, close and completion happen once, because session is nulled afterwards.
    // A later call skips this block and only clears the database node and the cache.
    if(session != null && session.getValue() != null) {
      AnalyticsEventTracker.trackCallEvent(appContext, session.getValue().sessionData);
      session.getValue().close();
      session.onComplete();
      session = null;
    }

    cleanActiveSessionCache();
  }

  //add delay before ending the session, mark as handled so
  // real handling is not accepted after rejection
  public void rejectWithDelay(@NonNull SessionData data) {
    AnalyticsEventTracker.trackCallEvent(appContext, data);
    sessionsReference.child(data.sessionId).child("handled").child(getPhoneNumber()).setValue(getClientUniqueId()); // mark as handled
    // Observable.timer emits on RxJava's computation scheduler, so endSession runs there about one
    // second after the handled mark is written.
    Observable
        .timer(1000, TimeUnit.MILLISECONDS)
        .subscribe(aLong -> endSession(data.sessionId));
  }

  /**
   * True from createSession or joinSession until endSession, removeSession or a failed
   * createSession write.
   */
  public boolean isSessionActive() {
    return session != null && !session.hasComplete();
  }

  /**
   * Read from preferences, so it survives restarts until cleanActiveSessionCache removes it.
   */
  public String getActiveSessionId() {
    return prefs.get("cachedSession", String.class, null);
  }

  public DatabaseReference getSessionPath() {
    return sessionsReference;
  }

  public void cleanActiveSessionCache() {
    prefs.remove("cachedSession");
  }

  /**
   * Completes and drops the subject only. Unlike endSession, it does not close the LiveSession,
   * remove listeners, delete the database node or clear the cached id.
   */
  public void removeSession() {
    if(session != null && !session.hasComplete()) {
      session.onComplete();
    }
    session = null;
  }
}
