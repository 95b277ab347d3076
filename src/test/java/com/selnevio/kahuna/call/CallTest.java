package com.selnevio.kahuna.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.View;
import android.widget.Spinner;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.selnevio.kahuna.Host;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.di.Injector;
import com.selnevio.kahuna.firebase.FirebaseSignalTransport;
import com.selnevio.kahuna.interfaces.SignalTransport;
import com.selnevio.kahuna.util.Constants;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/** The call screen with a peer on the other end of sessions/<id>/peerconnections. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallTest {
  private static final String ME = "+14155550100", PEER = "+14155550101", PEER_DEVICE = "peer-device";
  private Application app;
  private ActivityController<CallActivity> controller;
  private CallActivity call;
  private ApplicationAccess access;

  /** A registered, consented user with permissions, TURN servers and a back (0) and a front (1) camera. */
  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
    // Signs in with the uid "me".
    FirebaseAuth.getInstance(FirebaseApp.getInstance(app.getString(R.string.app_name))).signInWithCustomToken("custom:me");
    new Prefser(app.getSharedPreferences("tbSharedPreferences", Context.MODE_PRIVATE)).put("verifiedPhoneNumber", ME);
    Host.db().child("users/" + ME + "/consented").setValue("2024-01-01T00:00:00Z");
    Host.db().child("turnTokens/turnTokens").setValue(Collections.singletonList(
        ImmutableMap.of("urls", "turn:127.0.0.1:3478", "username", "u", "credential", "c")));
    for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = facing;
      // The back camera gets id 0 and the front camera id 1.
      ShadowCamera.addCameraInfo(facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : 1, info);
    }
    // The call screen's ApplicationAccess, as the app injects it.
    controller = Robolectric.buildActivity(CallActivity.class);
    // Injected before setup so the test can use the same ApplicationAccess the screen will use.
    Injector.INSTANCE.getAppComponent().inject(controller.get());
    access = controller.get().applicationAccess;
    // Running, as the app is when a call starts: the TURN servers are known.
    assertTrue(Host.waitFor(access.turnServers::hasValue));
  }

  @After
  public void tearDown() {
    // Undoes the scheduler and error handlers that some tests set.
    RxJavaPlugins.reset();
    // setUp adds the camera infos again for every test.
    ShadowCamera.clearCameraInfo();
    Host.reset();
  }

  @Test
  public void callConnectsShowsRemoteFullScreenAndEnds() {
    // The app's timers run on test time; errors nothing receives are kept (a device would crash on them).
    TestScheduler time = new TestScheduler();
    // Set before the call is placed, so that its timers are made on test time.
    RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
    List<Throwable> errors = new ArrayList<>();
    RxJavaPlugins.setErrorHandler(errors::add);
    String id = placeCall();
    layout();
    // 360 dp at xhdpi is 720 px.
    assertEquals(720, call.findViewById(R.id.local_video_view).getWidth());
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

    // The peer addresses this device by the duid the call wrote under the peer's push entry.
    Peer peer = new Peer(id, (String) Host.read("sessions/" + id + "/push/" + PEER + "/duid"));
    peer.send(peer.connection.createOffer());
    remoteFullScreenLocalInPip(connected(peer));

    // Leaving the screen shows the ongoing call notification; coming back removes it.
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    controller.pause();
    Notification ongoing = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals(app.getString(R.string.ongoing_call_title), ongoing.extras.getString(Notification.EXTRA_TITLE));
    controller.resume();
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

    // Kept so it can be checked after the end.
    LiveSession ended = access.session.getValue();
    call.findViewById(R.id.end_call_button).performClick();
    assertTrue(Host.waitFor(call::isFinishing));
    assertNull(Host.read("sessions/" + id));
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    // The ended session no longer follows the TURN servers: new ones start no signaling for it.
    TestObserver<Boolean> relayed = ended.isStreamRelayed.skip(1).test();
    Host.db().child("turnTokens/turnTokens").setValue(Collections.singletonList(
        ImmutableMap.of("urls", "turn:127.0.0.1:3479", "username", "u", "credential", "c")));
    Host.idle();
    relayed.assertNoValues();
    // The timers left (ICE candidate draining, forced release) run out without an error.
    time.advanceTimeBy(3, TimeUnit.SECONDS);
    assertTrue(Host.waitFor(() -> peer.connection.getIceConnectionState().getValue() == IceConnectionState.DISCONNECTED));
    assertEquals(Collections.emptyList(), errors);
  }

  @Test
  public void answeredCallReportsTheCallerAndEndsWhenThePeerHangsUp() {
    // The peer calls: its session and push entry, then this device joins as the recipient.
    String id = "abc123";
    // The peer's push entry to this user, written as the caller's device would write it.
    Host.db().child("sessions/" + id + "/push/" + ME).setValue(ImmutableMap.of("duid", PEER_DEVICE, "caller", PEER, "recipient", ME));
    // The peer addresses this device by its client unique id.
    Peer peer = new Peer(id, access.getClientUniqueId());
    // The session is joined before the screen opens.
    access.joinSession(id, PEER, PEER_DEVICE, new Date()).subscribe();
    call = controller.setup().get();
    Connection connection = connected(peer);
    remoteFullScreenLocalInPip(connection);
    // New TURN servers during the call leave its connection as it is.
    Host.db().child("turnTokens/turnTokens").setValue(Collections.singletonList(
        ImmutableMap.of("urls", "turn:127.0.0.1:3479", "username", "u", "credential", "c")));
    Host.idle();
    // Still the same connection object.
    assertSame(connection, access.session.getValue().connections.get(PEER_DEVICE));
    Map<String, Object> analytics = access.session.getValue().sessionData.analyticsProperties;
    assertEquals(PEER, analytics.get("Caller"));
    assertEquals(ME, analytics.get("Recipient"));

    // The peer hanging up removes the session.
    Host.db().child("sessions/" + id).removeValue(null);
    assertTrue(Host.waitFor(call::isFinishing));
    assertFalse(access.isSessionActive());
  }

  @Test
  public void unansweredCallEndsAfterTheRingOut() {
    TestScheduler time = new TestScheduler();
    RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
    String id = placeCall();
    // At 59 s the call is still ringing and the session is still there.
    time.advanceTimeBy(59, TimeUnit.SECONDS);
    Host.idle();
    assertFalse(call.isFinishing());
    assertNotNull(Host.read("sessions/" + id));
    // The 60th second ends the ring-out and removes the session.
    time.advanceTimeBy(1, TimeUnit.SECONDS);
    assertTrue(Host.waitFor(call::isFinishing));
    assertNull(Host.read("sessions/" + id));
  }

  @Test
  public void controlsActOnTheLiveCall() {
    String id = placeCall();
    Peer peer = new Peer(id, (String) Host.read("sessions/" + id + "/push/" + PEER + "/duid"));
    peer.send(peer.connection.createOffer());
    Connection connection = connected(peer);

    // Switch camera: from the front camera to the back one.
    assertTrue(Host.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1));
    // Camera 1, the front one, is open first; the switch opens camera 0.
    call.findViewById(R.id.switch_camera_button).performClick();
    assertTrue(Host.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0));

    // Dashboard: a long press on the logo shows it with the connection's state.
    call.findViewById(R.id.selnevio_logo).performLongClick();
    assertTrue(Host.waitFor(() -> Host.texts(call.findViewById(R.id.dashboard)).stream()
        .anyMatch(text -> text.startsWith(PEER_DEVICE) && text.contains("CONNECTED"))));
    // The first report already shows the rates as numbers.
    assertTrue(Host.texts(call.findViewById(R.id.dashboard)).stream().anyMatch(text -> text.matches("(?s).*Download\t\t[0-9.]+Mbps.*")));

    // Volume spinner: the remote audio; resolution spinner: the capture format the peer receives.
    ((Spinner) call.findViewById(R.id.volume_spinner)).setSelection(3);
    // Lays out again so the spinner's selection takes effect.
    layout();
    AudioTrack remoteAudio = connection.getRemoteMediaStream().audioTracks.get(0);
    // The volume is not public, so it is read through reflection. 0.8f widens to
    // 0.800000011920929, so the value must be set from that float exactly.
    assertTrue(Host.waitFor(() -> (double) ReflectionHelpers.callInstanceMethod(remoteAudio, "volume") == 0.8f));
    // The peer receives 640 px wide frames before the resolution is changed.
    assertTrue(Host.waitFor(() -> receivedWidth(peer) == 640));
    ((Spinner) call.findViewById(R.id.resolution_spinner)).setSelection(3);
    layout();
    // Resolution position 3 gives 320 px wide frames.
    assertTrue(Host.waitFor(() -> receivedWidth(peer) == 320));
    // Closing the screen stops the dashboard's stats refresh before the next test.
    controller.pause().stop().destroy();
  }

  /** Turning the phone makes a new call screen for the call; the one before no longer follows it. */
  @Test
  public void aTurnedCallScreenAloneFollowsTheCall() {
    String id = placeCall();
    CallActivity before = call;
    // Recreating stands in for turning the phone.
    call = controller.recreate().get();
    // The peer relays this phone's video to its TV (answers the TV): the call screen keeps to landscape.
    new FirebaseSignalTransport(Host.db().child("sessions/" + id), PEER_DEVICE).publish(Host.read("sessions/" + id + "/push/" + PEER + "/duid") + "-relay",
        new SessionDescription(SessionDescription.Type.ANSWER, "v=0"));
    assertTrue(Host.waitFor(() -> call.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
    // The old screen no longer follows the call, so its orientation stays as it was.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, before.getRequestedOrientation());
  }

  /** Places the call as the contact list does and opens the call screen; returns the session id. */
  private String placeCall() {
    access.createSession(PEER).subscribe();
    assertTrue(Host.waitFor(() -> access.session != null && access.session.getValue() != null));
    call = controller.setup().get();
    return access.session.getValue().sessionData.sessionId;
  }

  /** Waits until both ends report ICE connected; returns this device's connection to the peer. */
  private Connection connected(Peer peer) {
    LiveSession session = access.session.getValue();
    // Both this device and the peer must report connected.
    assertTrue(Host.waitFor(() -> session.connections.get(PEER_DEVICE) != null
        && session.connections.get(PEER_DEVICE).getIceConnectionState().getValue() == IceConnectionState.CONNECTED
        && peer.connection.getIceConnectionState().getValue() == IceConnectionState.CONNECTED));
    Host.idle();
    return session.connections.get(PEER_DEVICE);
  }

  /** The peer's video on the remote view, full screen, with the own camera in the bottom-right corner. */
  private void remoteFullScreenLocalInPip(Connection connection) {
    View local = call.findViewById(R.id.local_video_view), remote = call.findViewById(R.id.remote_video_view);
    // The remote view is the surface the connection renders to.
    assertSame(remote, connection.getSurface());
    assertEquals(1, connection.getRemoteMediaStream().videoTracks.size());
    layout();
    assertEquals(720, remote.getWidth());
    // With 720 × 1280 px that means a width of at most 180, a left edge of at least 504 and a top
    // of at least 896.
    assertTrue(local.getWidth() <= 720 / 4 && local.getLeft() >= 720 * 7 / 10 && local.getTop() >= 1280 * 7 / 10);
  }

  private void layout() {
    Host.idle();
    View root = call.getWindow().getDecorView();
    // Measures and lays out the window exactly at the 720 × 1280 px that the qualifiers give.
    root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 720, 1280);
    Host.idle();
  }

  /** The width of the video frames the peer receives, -1 before any. */
  private static int receivedWidth(Peer peer) {
    for (StatsReport report : peer.connection.getState().blockingGet().stats) {
      for (StatsReport.Value value : report.values) {
        // "0" is skipped, since it is reported before any frame has arrived.
        if (value.name.equals("googFrameWidthReceived") && !value.value.equals("0")) {
          return Integer.parseInt(value.value);
        }
      }
    }
    return -1;
  }

  /** The other phone: the app's own signalling and connection classes, sending audio and video tracks. */
  private class Peer implements SignalTransport.Receiver {
    final FirebaseSignalTransport signalling;
    final Connection connection;
    final String to;
    String offer;

    Peer(String sessionId, String to) {
      this.to = to;
      // The same factory the call screen uses.
      PeerConnectionFactory factory = controller.get().factory;
      // TURN servers from the same database as the call's.
      connection = new Connection(to, Connection.PeerConnectionType.TO_REMOTE, factory, access.turnServers.getValue());
      MediaStream stream = factory.createLocalMediaStream("peer");
      stream.addTrack(factory.createVideoTrack("peer-video", null));
      stream.addTrack(factory.createAudioTrack("peer-audio", null));
      connection.setLocalStream(stream);
      signalling = new FirebaseSignalTransport(Host.db().child("sessions/" + sessionId), PEER_DEVICE);
      signalling.subscribeToSession(this);
    }

    void send(Single<SessionDescription> description) {
      description.flatMap(sdp -> {
        signalling.publish(to, sdp);
        return connection.getNewIceCandidates();
      }).subscribe(candidates -> signalling.publish(to, candidates));
    }

    /** The inbox comes whole on every change: each offer is answered once. */
    @Override public void onSdpReceived(String id, SessionDescription sdp) {
      if (sdp.type == SessionDescription.Type.OFFER) {
        // Compared by text: a repeated offer is ignored, and a different one is answered.
        if (!sdp.description.equals(offer)) {
          offer = sdp.description;
          send(connection.setRemoteOffer(sdp));
        }
      } else if (!connection.isSdpAnswerHandled()) {
        connection.setRemoteAnswer(sdp).subscribe();
      }
    }

    @Override public void onIceCandidatesReceived(String id, ArrayList<IceCandidate> candidates) {
      connection.setRemoteIceCandidates(candidates);
    }

    @Override public void onIsRelayedStateChange(boolean isRelayed) {}
  }
}
