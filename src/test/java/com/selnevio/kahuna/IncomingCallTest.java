/*
 * Robolectric tests of the incoming-call flow. push writes a session under sessions/<id> in the
 * app's database and hands a data message to PushNotificationService. Each test then checks the
 * notification with id 1, the started activities and the database. Answers come from slide
 * gestures on IncomingCallActivity, from the notification's accept and reject action intents, or
 * from database writes made as the caller or another device would make them. The setup grants
 * permissions, registers a camera, signs in as OWN and serves a one-row phone book, so the caller
 * resolves to Alice.
 */
package com.selnevio.kahuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.selnevio.kahuna.call.CallActivity;
import com.selnevio.kahuna.firebase.PushNotificationService;
import com.selnevio.kahuna.util.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** A pushed call rings (notification + slide screen), is answered, declined or missed. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
  /**
   * DEVICE becomes this device's ANDROID_ID, the value expected under sessions/<id>/handled/<OWN>
   * when this device takes a call.
   */
  private static final String OWN = "+4915100000001", CALLER = "+4915100000002", DEVICE = "this-device";
  private Application app;
  private FirebaseDatabase db;

  @Before
  public void registeredUser() {
    app = RuntimeEnvironment.getApplication();
    // Every required permission is granted here; one test later denies READ_CONTACTS to reach the
    // missed-call path.
    shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    FirebaseApp firebase = FirebaseApp.getInstance(app.getString(R.string.app_name));
    // Sign-in as OWN, the stored verified number and consent together give the state of a
    // registered user for the app's preferences and auth.
    FirebaseAuth.getInstance(firebase).signInWithCustomToken("custom:" + OWN);
    Prefser prefs = new Prefser(app.getSharedPreferences("tbSharedPreferences", Context.MODE_PRIVATE));
    prefs.put("verifiedPhoneNumber", OWN);
    prefs.put("consented", true);
    db = FirebaseDatabase.getInstance(firebase);
    // Puts one TURN server entry into the database for call setup.
    db.getReference("turnTokens/turnTokens").setValue(Collections.singletonList(Collections.singletonMap("urls", "turn:127.0.0.1:3478")));
    // Queries to the contacts authority now reach Phonebook instead of the system provider.
    Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
  }

  @After
  public void tearDown() {
    Host.reset();
  }

  /** The device's phone book: Alice with the caller's number. */
  public static class Phonebook extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Any query returns this one row whatever its URI or selection; its columns are contact id,
     * name, number as written, normalized number (data4) and photo.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"contact_id", "display_name", "data1", "data4", "photo_uri"});
      cursor.addRow(new Object[] {1L, "Alice", "0151 00000002", CALLER, null});
      return cursor;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Test
  public void pushedCallRingsAndSlidingAcceptJoinsTheSession() {
    // push idles the looper, so the notification is already posted when incoming() reads it.
    push("s1", CALLER);
    Notification ringing = incoming();
    assertEquals("Alice", text(ringing));
    // Action 0 must be accept and action 1 decline; other tests send the actions by these indexes.
    assertEquals(Constants.ACTION_ACCEPT_CALL, shadowOf(ringing.actions[0].actionIntent).getSavedIntent().getAction());
    assertEquals(Constants.ACTION_REJECT_CALL, shadowOf(ringing.actions[1].actionIntent).getSavedIntent().getAction());
    Intent fullScreen = shadowOf(ringing.fullScreenIntent).getSavedIntent();
    assertEquals(IncomingCallActivity.class.getName(), fullScreen.getComponent().getClassName());
    assertEquals(Arrays.asList("s1", CALLER, "caller-device"), Arrays.asList(fullScreen.getStringExtra("session_id"),
        fullScreen.getStringExtra("phone_number"), fullScreen.getStringExtra("device_id")));
    assertNotNull(fullScreen.getSerializableExtra("ring_start"));

    // The screen is built from the full-screen intent, the same intent the notification carries.
    ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class, fullScreen).setup();
    Host.idle();
    assertTrue(Host.texts(screen.get().getWindow().getDecorView()).contains("Alice"));
    // Dragging the accept icon onto its target must write this device's id under handled, start
    // the call screen, finish the ringing screen and remove the notification.
    slide(screen.get(), R.id.accept_icon, R.id.accept_icon_target);

    assertEquals(DEVICE, handled("s1"));
    assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.get().isFinishing());
    screen.pause().stop().destroy();
    assertNull(incoming());
  }

  @Test
  public void acceptActionJoinsAndASecondCallIsRefused() throws Exception {
    push("s1", CALLER);
    // Sending the action intent runs the accept path without any screen being open.
    incoming().actions[0].actionIntent.send();
    assertTrue(Host.waitFor(() -> DEVICE.equals(handled("s1"))));
    assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertNull(incoming());

    // While s1 is active a second push is refused: s2 is removed from the database, no
    // notification appears and s1 remains.
    push("s2", CALLER);
    // value() reads after a single looper turn, so waitFor repeats it until the removal has
    // landed.
    assertTrue(Host.waitFor(() -> value("sessions/s2") == null));
    assertNull(incoming());
    assertNotNull(value("sessions/s1"));
  }

  @Test
  public void declineOnTheScreenOrByTheActionRejectsWithDelay() throws Exception {
    push("s1", CALLER);
    // The listener is attached before declining so it records every state: ringing, this device's
    // id in handled, then removal.
    List<String> s1 = history("s1");
    ActivityController<IncomingCallActivity> screen =
        Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(incoming().fullScreenIntent).getSavedIntent()).setup();
    Host.idle();
    slide(screen.get(), R.id.decline_icon, R.id.decline_icon_target);
    assertTrue(screen.get().isFinishing());
    // Removal follows the handled write only after a delay, so the test polls until three states
    // were seen instead of checking at once.
    assertTrue(Host.waitFor(() -> s1.size() == 3));
    assertEquals(Arrays.asList("ringing", DEVICE, "removed"), s1);
    screen.pause().stop().destroy();

    push("s2", CALLER);
    List<String> s2 = history("s2");
    incoming().actions[1].actionIntent.send();
    assertTrue(Host.waitFor(() -> s2.size() == 3));
    assertEquals(Arrays.asList("ringing", DEVICE, "removed"), s2);
    assertNull(incoming());
    // Declining must never open the call screen.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void unknownCallerRingsNothingAndWithoutContactsPermissionTheCallIsMissed() {
    // A number that does not belong to the phone book must produce no notification at all.
    push("s1", "+4915100000009");
    assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

    // Without READ_CONTACTS the known caller does not ring, and the missed-call notification shows
    // the raw number instead of the name.
    shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
    push("s2", CALLER);
    assertNull(incoming());
    assertEquals(CALLER, missedCall());
  }

  @Test
  public void callerHangingUpBeforeAnAnswerLeavesAMissedCall() {
    push("s1", CALLER);
    IncomingCallActivity screen =
        Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(incoming().fullScreenIntent).getSavedIntent()).setup().get();
    // Deleting the session is how the caller's hang-up reaches this device.
    db.getReference("sessions/s1").setValue(null);
    assertTrue(Host.waitFor(() -> incoming() == null));
    assertTrue(screen.isFinishing());
    // Here contacts can be read, so the missed call shows the name Alice.
    assertEquals("Alice", missedCall());
  }

  @Test
  public void answeringOnAnotherDeviceStopsTheRingingAndEndsTheCallHere() throws Exception {
    push("s1", CALLER);
    IncomingCallActivity screen =
        Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(incoming().fullScreenIntent).getSavedIntent()).setup().get();
    // A value other than DEVICE under handled/<OWN> means another device of the same user took the
    // call.
    db.getReference("sessions/s1/handled/" + OWN).setValue("other-device");
    assertTrue(Host.waitFor(() -> incoming() == null));
    assertTrue(screen.isFinishing());

    // In a call on this device (joined by the accept action, call screen open), another device takes it over.
    push("s2", CALLER);
    incoming().actions[0].actionIntent.send();
    assertTrue(Host.waitFor(() -> DEVICE.equals(handled("s2"))));
    // The call screen is built from the intent the accept action started.
    CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    Host.idle();
    assertFalse(call.isFinishing());
    db.getReference("sessions/s2/handled/" + OWN).setValue("other-device");
    assertTrue(Host.waitFor(() -> call.isFinishing()));
    // Ending the call on this device also deletes the session.
    assertNull(value("sessions/s2"));
  }

  @Test
  public void aDataPushWithoutATypeIsIgnored() {
    // Without a type the message is dropped even though it carries a session id.
    Robolectric.buildService(PushNotificationService.class).create().get()
        .onMessageReceived(new RemoteMessage(Collections.singletonMap("sessionId", "s1")));
    assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
  }

  /** The caller's side has created sessions/<id> (as createSession writes it); FCM hands the push to the service. */
  private void push(String sessionId, String caller) {
    // Keys containing slashes make updateChildren write nested paths, so one call fills the
    // push/<OWN> branch with caller device, caller and recipient.
    Map<String, Object> session = new HashMap<>();
    session.put("push/" + OWN + "/duid", "caller-device");
    session.put("push/" + OWN + "/caller", caller);
    session.put("push/" + OWN + "/recipient", OWN);
    db.getReference("sessions").child(sessionId).updateChildren(session, null);
    Map<String, String> data = new HashMap<>();
    data.put("type", "incomingCall");
    data.put("sessionId", sessionId);
    data.put("caller", caller);
    data.put("duid", "caller-device");
    // Each push creates a new service instance and delivers the message to it directly.
    Robolectric.buildService(PushNotificationService.class).create().get().onMessageReceived(new RemoteMessage(data));
    Host.idle();
  }

  /** A finger drags the icon onto its target. */
  private static void slide(IncomingCallActivity activity, int iconId, int targetId) {
    View icon = activity.findViewById(iconId);
    int[] from = new int[2], to = new int[2];
    icon.getLocationOnScreen(from);
    activity.findViewById(targetId).getLocationOnScreen(to);
    long t = SystemClock.uptimeMillis();
    // The drag stays on one horizontal line from 10 px inside the icon through the midpoint to 10
    // px inside the target; e.g. icon at x 100 and target at x 500 gives x 110, 310 and 510.
    float y = from[1] + 10;
    // All three events go to the icon itself, at 0, 50 and 100 ms after the down event.
    icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0] + 10, y, 0));
    icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2f + 10, y, 0));
    icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to[0] + 10, y, 0));
    Host.idle();
  }

  /** What sessions/<id> goes through: "ringing", then the handled/<own number> values, "removed". */
  private List<String> history(String sessionId) {
    List<String> seen = new ArrayList<>();
    db.getReference("sessions/" + sessionId).addValueEventListener(new ValueEventListener() {
      @Override public void onDataChange(DataSnapshot snapshot) {
        Object handled = snapshot.child("handled").child(OWN).getValue();
        // Records removed when the whole session is gone, ringing while nobody has taken it, and
        // otherwise the device id under handled.
        seen.add(snapshot.getValue() == null ? "removed" : handled == null ? "ringing" : (String) handled);
      }
      @Override public void onCancelled(DatabaseError error) {}
    });
    // Idling delivers the first value, so for a freshly pushed session the list starts with
    // ringing.
    Host.idle();
    return seen;
  }

  /**
   * Reads once after a single looper turn, so it returns null both for an absent value and for an
   * answer not yet delivered; callers that must tell the two apart poll with waitFor.
   */
  private Object value(String path) {
    Object[] value = new Object[1];
    db.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
      @Override public void onCancelled(DatabaseError error) {}
    });
    Host.idle();
    return value[0];
  }

  private String handled(String sessionId) {
    return (String) value("sessions/" + sessionId + "/handled/" + OWN);
  }

  private NotificationManager notifications() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private Notification incoming() {
    // The ringing notification has a null tag and id 1; null here means no call is ringing.
    return shadowOf(notifications()).getNotification(null, 1);
  }

  /** The text of the notification shown as a missed call. */
  private String missedCall() {
    for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
      // Missed calls are found by their title, not by id.
      if (app.getString(R.string.missed_call_title).equals(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
        return text(notification);
      }
    }
    return null;
  }

  private static String text(Notification notification) {
    return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }
}
