/*
 * Exercises the Android TV side under a TV application. The idle screen starts LauncherService,
 * whose HTTP server the test finds by browsing DNS-SD with the app's own SelnevioLaunchService. A
 * POST of encrypted launch params then starts AtvCallActivity, and a DELETE naming the session
 * cancels it. A RelayingPhone plays the phone's end of the relay over a Firebase session written
 * under a separate "phone" Firebase app. The launcher field is shared with tearDown, which stops
 * the server and destroys the service whenever a test leaves it set.
 */
package com.selnevio.kahuna.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.nsd.NsdServiceInfo;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selnevio.kahuna.Host;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.call.Connection;
import com.selnevio.kahuna.firebase.FirebaseSignalTransport;
import com.selnevio.kahuna.interfaces.SignalTransport;
import com.selnevio.kahuna.tvConnect.LaunchParams;
import com.selnevio.kahuna.tvConnect.SelnevioLaunchService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import tgio.rncryptor.RNCryptorNative;

/** The Android TV side — onboarding, LauncherService (HTTP + DNS-SD), AtvCallActivity, boot receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.TvApplication.class)
public class TvSideTest {
  /**
   * PROJECT appears both in the database URL and in the Firebase app name the TV signs in with.
   * PHONE is the phone's device id, and STREAM is the relayed stream id.
   */
  private static final String PROJECT = "tv-side-project", PHONE = "phone-duid", STREAM = "opponent-relay";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by startLauncher. A test that destroys the service itself resets it to null so tearDown
   * skips it.
   */
  private ServiceController<LauncherService> launcher;

  @After
  public void tearDown() {
    if (launcher != null) {
      launcher.get().server.stop();
      launcher.destroy();
    }
    Host.reset();
  }

  @Test
  public void launchedFromThePhoneItRelaysTheCallUntilCancelled() throws Exception {
    TvIdleActivity idle = Robolectric.buildActivity(TvIdleActivity.class).setup().get();
    // Four onboarding pages; the first carries the first flipper title.
    assertEquals(4, idle.binding.bgFlipper.getChildCount());
    assertTrue(Host.texts(idle.binding.bgFlipper.getChildAt(0)).contains(idle.getString(R.string.flipper_title_1)));
    // Uses the service intent that the idle activity itself asked to start.
    int port = startLauncher(shadowOf(idle).getNextStartedService());

    DatabaseReference session = phoneSession("S1");
    // The body is a JSON string literal: the ciphertext wrapped in quotes.
    assertEquals(200, request(port, "POST", "\"" + encrypt(params("S1", "custom:+31611111111")) + "\""));
    Intent launch = shadowOf(app).getNextStartedActivity();
    LaunchParams params = (LaunchParams) launch.getSerializableExtra("launch_params");
    assertEquals("S1", params.sessionId);
    assertEquals(STREAM, params.streamId);
    assertEquals(PHONE, params.duid);

    ActivityController<AtvCallActivity> tv = Robolectric.buildActivity(AtvCallActivity.class, launch).setup();
    FirebaseAuth auth = FirebaseAuth.getInstance(FirebaseApp.getInstance(PROJECT));
    // The uid is the part of the token after "custom:".
    assertEquals("+31611111111", auth.getCurrentUser().getUid());
    RelayingPhone phone = new RelayingPhone(session);
    View progress = tv.get().findViewById(R.id.relay_progress);
    assertTrue(Host.waitFor(() -> phone.connection.getIceConnectionState().getValue() == PeerConnection.IceConnectionState.CONNECTED));
    // Each poll pushes a camera frame; the progress view hides once the relayed video arrives.
    assertTrue(Host.waitFor(() -> {
      phone.frame();
      return progress.getVisibility() == View.GONE;
    }));

    // A cancel for another session is ignored; the one for its session closes the screen.
    assertEquals(200, request(port, "DELETE", null, "/OTHER"));
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(200, request(port, "DELETE", null, "/S1"));
    Intent cancel = shadowOf(app).getNextStartedActivity();
    // The cancel intent is delivered to the running screen as a new intent.
    tv.newIntent(cancel);
    assertTrue(tv.get().isFinishing());
    tv.pause().stop().destroy();
    // Destroying the call screen signs it out of the project's auth.
    assertNull(auth.getCurrentUser());
  }

  @Test
  public void badRequestsAreRefusedAndTheSessionsEndClosesTheRelay() throws Exception {
    int port = startLauncher(new Intent(app, LauncherService.class));
    // Rejected with 400: an empty body, params missing their other fields, and a GET. None of them
    // launches anything.
    assertEquals(400, request(port, "POST", ""));
    assertEquals(400, request(port, "POST", "\"" + encrypt("{\"sessionId\":\"S2\"}") + "\""));
    assertEquals(400, request(port, "GET", null));
    assertNull(shadowOf(app).getNextStartedActivity());

    DatabaseReference session = phoneSession("S2");
    // Skips HTTP and builds the launch intent straight from the parsed params.
    Intent launch = new Intent(app, AtvCallActivity.class)
        .putExtra("launch_params", LaunchParams.parseLaunchParams(params("S2", "custom:+31622222222")));
    ActivityController<AtvCallActivity> tv = Robolectric.buildActivity(AtvCallActivity.class, launch).setup();
    // Joined once its offer is in the phone's inbox.
    AtomicBoolean offered = new AtomicBoolean();
    // The TV writes its offer to peerconnections/<phone>/<stream> in the session.
    session.child("peerconnections").child(PHONE).child(STREAM).addValueEventListener(new ValueEventListener() {
      // compareAndSet(false, …) latches true once a value has been seen.
      @Override public void onDataChange(DataSnapshot snapshot) { offered.compareAndSet(false, snapshot.getValue() != null); }
      @Override public void onCancelled(DatabaseError error) { }
    });
    assertTrue(Host.waitFor(offered::get));
    assertFalse(tv.get().isFinishing());
    // Deleting the whole session ends the relay.
    session.setValue(null);
    assertTrue(Host.waitFor(() -> tv.get().isFinishing()));

    // A token the sign-in refuses closes it too.
    launch = new Intent(app, AtvCallActivity.class).putExtra("launch_params", LaunchParams.parseLaunchParams(params("S2", "forged")));
    // A token the sign-in refuses finishes the screen during setup.
    assertTrue(Robolectric.buildActivity(AtvCallActivity.class, launch).setup().get().isFinishing());
  }

  @Test
  public void bootOrRestartStartsTheLauncherOnATvOnly() {
    // Before the UI mode changes below, a boot broadcast starts the launcher.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Host.idle();
    assertEquals(LauncherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    app.sendBroadcast(new Intent("com.selnevio.kahuna.launcherRestart"));
    Host.idle();
    assertNotNull(shadowOf(app).getNextStartedService());

    // In normal UI mode, the same broadcast starts no service.
    shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Host.idle();
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void aRestartedOrDestroyedLauncherClosesItsServer() throws Exception {
    int port = startLauncher(new Intent(app, LauncherService.class));
    // A second start command moves the service to a new server on a new port.
    launcher.startCommand(0, 2);
    int second = launcher.get().server.getListeningPort();
    // A 400 shows the new server answers; the old port is refused.
    assertEquals(400, request(second, "GET", null));
    assertRefused(port);
    launcher.destroy();
    // Cleared so tearDown does not destroy the service twice.
    launcher = null;
    assertRefused(second);
  }

  /**
   * Passes only if the connection itself is refused; any HTTP answer, whatever its code, fails.
   */
  private static void assertRefused(int port) throws Exception {
    try {
      request(port, "GET", null);
      fail("port " + port + " still served");
    } catch (ConnectException expected) {
    }
  }

  /** Starts the service as the host would; the phone finds it through DNS-SD as the app browses. */
  private int startLauncher(Intent intent) {
    assertEquals(LauncherService.class.getName(), intent.getComponent().getClassName());
    // Creates the service and delivers one start command with flags 0 and start id 1.
    launcher = Robolectric.buildService(LauncherService.class, intent).create().startCommand(0, 1);
    // The foreground notification is taken as the sign that the service is listening.
    assertTrue(Host.waitFor(() -> shadowOf(launcher.get()).getLastForegroundNotification() != null));
    SelnevioLaunchService browser = new SelnevioLaunchService(app);
    browser.start();
    // Browses until at least one service is found, stops browsing, then takes the first one found
    // and checks its port against the server's.
    assertTrue(Host.waitFor(() -> !browser.selnevioServices.getValue().isEmpty()));
    browser.stop();
    NsdServiceInfo found = browser.selnevioServices.getValue().get(0);
    assertEquals(launcher.get().server.getListeningPort(), found.getPort());
    return found.getPort();
  }

  /** The phone's session, as the phone writes it; the TV reaches this database through the params' project. */
  private DatabaseReference phoneSession(String id) {
    DatabaseReference session = FirebaseDatabase.getInstance(FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
        .setApiKey("key").setApplicationId("app").setDatabaseUrl("https://" + PROJECT + ".firebaseio.com/").build(), "phone"))
        .getReference("sessions").child(id);
    // Writing timeStamp creates the session node.
    session.child("timeStamp").setValue(1);
    return session;
  }

  private static String params(String sessionId, String token) throws Exception {
    // Builds the params as JSON, with "key" and "app" as the API key and application id of
    // PROJECT.
    return LaunchParams.createLaunchParams(sessionId, PHONE, STREAM, token, "key", PROJECT, "app").toString();
  }

  private String encrypt(String text) throws Exception {
    // Encrypts with the app's encryptionKey resource and reads the result bytes as UTF-8 text.
    return new String(new RNCryptorNative().encrypt(text, app.getString(R.string.encryptionKey)), "UTF-8");
  }

  private static int request(int port, String method, String body) throws Exception {
    return request(port, method, body, "/");
  }

  /**
   * Sends a request to the loopback address and returns its status code.
   */
  private static int request(int port, String method, String body, String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    c.setRequestMethod(method);
    // A body is written only when one is given; GET and DELETE calls here send none.
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int code = c.getResponseCode();
    // Drains the body stream for codes below 400, or the error stream otherwise. The error stream
    // may be null, which try-with-resources allows and the loop checks.
    try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
      while (in != null && in.read() != -1) { }
    }
    return code;
  }

  /** The phone's end of the relay, with the app's own signalling and Connection: answers the TV and sends it video. */
  private static class RelayingPhone implements SignalTransport.Receiver {
    final FirebaseSignalTransport signaling;
    final Connection connection;
    private final Host.TestCamera camera = new Host.TestCamera();
    private boolean answered;

    RelayingPhone(DatabaseReference session) {
      PeerConnectionFactory factory = new PeerConnectionFactory(null);
      // TO_SCREEN connection with an empty ICE server list.
      connection = new Connection(STREAM, Connection.PeerConnectionType.TO_SCREEN, factory, new ArrayList<>());
      connection.setLocalStream(camera.stream(factory, "opponent"));
      // Signals within the session as device PHONE.
      signaling = new FirebaseSignalTransport(session, PHONE);
      signaling.subscribeToSession(this);
    }

    void frame() {
      camera.frame();
    }

    @Override public void onSdpReceived(String id, SessionDescription sdp) {
      // Answers only the first offer for STREAM; any later delivery of it is ignored.
      if (id.equals(STREAM) && sdp.type == SessionDescription.Type.OFFER && !answered) {
        answered = true;
        // Sets the remote offer, publishes the answer, then publishes the ICE candidates gathered
        // after it.
        connection.setRemoteOffer(sdp).flatMap(answer -> {
          signaling.publish(STREAM, answer);
          return connection.getNewIceCandidates();
        }).subscribe(candidates -> signaling.publish(STREAM, candidates));
      }
    }

    @Override public void onIceCandidatesReceived(String id, ArrayList<IceCandidate> candidates) {
      // Applies the TV's candidates to the phone's connection.
      connection.setRemoteIceCandidates(candidates);
    }

    @Override public void onIsRelayedStateChange(boolean isRelayed) { }
  }
}
