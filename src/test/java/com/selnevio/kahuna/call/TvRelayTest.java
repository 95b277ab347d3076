/*
 * Tests relaying a running video call from the phone to a TV. Before each test, setUp registers
 * three fake TVs with DiscoveryManager, starts the LauncherService, places a call to PEER that a
 * scripted Peer answers over Firebase signalling, and only then adds the Samsung multiscreen
 * service. Each test clicks the call screen's TV button, waits for names in the dialog, picks one
 * and then checks several things: the button tint, the intents started on the application, and the
 * relay connection in the LiveSession. All state is rebuilt per test, and tearDown undoes it in
 * reverse, ending with Host.reset.
 */
package com.selnevio.kahuna.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.samsung.multiscreen.Service;
import com.selnevio.kahuna.Host;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.atv.AtvCallActivity;
import com.selnevio.kahuna.atv.LauncherService;
import com.selnevio.kahuna.di.Injector;
import com.selnevio.kahuna.firebase.FirebaseSignalTransport;
import com.selnevio.kahuna.interfaces.SignalTransport;
import com.selnevio.kahuna.tvConnect.LaunchParams;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.stubs.CustomTokenServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

/** In a call, the TV button lists the TVs on the Wi-Fi and relays the call to one. */
@RunWith(RobolectricTestRunner.class)
public class TvRelayTest {
  /**
   * RELAY evaluates to "peer-device-relay", the stream id the TV joins under and the key of its
   * entry in session.connections.
   */
  private static final String ME = "+31600000001", PEER = "+31600000002", PEER_DUID = "peer-device", RELAY = PEER_DUID + "-relay";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The token server on port 8089 is started first in setUp and stopped near the end of tearDown.
   */
  private final CustomTokenServer tokenServer = new CustomTokenServer(8089);
  private ConnectableDevice lg, samsungTv, androidTv;
  private Service samsung;
  private ServiceController<LauncherService> launcher;
  private ActivityController<CallActivity> call;
  private Peer peer;

  @Before
  public void setUp() throws Exception {
    tokenServer.start();
    // On the Wi-Fi: an LG TV, an Android TV running the TV side and a Samsung TV (found by both searches, its
    // multiscreen service once the call runs).
    lg = DiscoveryManager.addDevice(new ConnectableDevice("lg-tv.local", "[LG] webOS TV", "LG 55UJ", "1"));
    // This TV has the loopback address, the same host where the LauncherService below is started.
    androidTv = DiscoveryManager.addDevice(new ConnectableDevice("127.0.0.1", "Living room", "Android TV", "3"));
    samsungTv = DiscoveryManager.addDevice(new ConnectableDevice("samsung-tv.local", "Samsung TV", "UE55", "2"));
    // Built, created and sent one start command with flags 0 and startId 1, so the launcher is
    // running before the call starts.
    launcher = Robolectric.buildService(LauncherService.class).create().startCommand(0, 1);
    startCall();
    // Added after startCall, so the Samsung service appears while the call screen is already open.
    samsung = Service.addDevice("Samsung TV", "http://samsung-tv.local:8001/api/v2/");
  }

  @After
  public void tearDown() {
    ((fi.iki.elonen.NanoHTTPD) ReflectionHelpers.getField(launcher.get(), "server")).stop();
    launcher.destroy();
    DiscoveryManager.removeDevice(lg);
    DiscoveryManager.removeDevice(samsungTv);
    DiscoveryManager.removeDevice(androidTv);
    Service.removeDevice(samsung);
    tokenServer.stop();
    // Host.reset runs last, after every device and server has been removed.
    Host.reset();
  }

  @Test
  public void relaysTheCallToAnAndroidTvUntilDisconnected() throws Exception {
    // The session is captured once here and reused after the disconnect and the second relay,
    // which happen in the same call.
    LiveSession session = call.get().applicationAccess.session.getValue();
    openTvDialog("LG webOS TV", "Samsung TV", "Living room");
    pick("Living room");
    // An effectgreen tint on the TV button marks an active relay.
    assertTrue(Host.waitFor(() -> tint() == app.getColor(R.color.effectgreen)));

    // The TV side got the decrypted params and joins the call as the relay of the opponent's stream.
    Intent launch = startedActivity();
    assertEquals(AtvCallActivity.class.getName(), launch.getComponent().getClassName());
    LaunchParams params = (LaunchParams) launch.getSerializableExtra(Constants.INTENT.LAUNCH_PARAMS);
    assertEquals(session.sessionData.sessionId, params.sessionId);
    assertEquals(RELAY, params.streamId);
    assertEquals(call.get().applicationAccess.getClientUniqueId(), params.duid);
    assertEquals("custom:" + ME, params.token);
    // setup() runs the TV screen's whole start-up with the launch intent, which makes it join the
    // call.
    ActivityController<AtvCallActivity> tv = Robolectric.buildActivity(AtvCallActivity.class, launch).setup();
    // The relay counts only once its connection exists and its ICE state has reached CONNECTED.
    assertTrue(Host.waitFor(() -> session.connections.get(RELAY) != null
        && session.connections.get(RELAY).getIceConnectionState().getValue() == PeerConnection.IceConnectionState.CONNECTED));
    assertEquals(Connection.PeerConnectionType.TO_SCREEN, session.connections.get(RELAY).peerConnectionType);
    View tvProgress = tv.get().findViewById(R.id.relay_progress);
    // Each poll pushes one more camera frame from the peer, so the TV's progress view gets frames
    // to react to until it is gone.
    assertTrue(Host.waitFor(() -> {
      peer.frame();
      return tvProgress.getVisibility() == View.GONE;
    }));
    AudioTrack opponentAudio = session.connections.get(PEER_DUID).getRemoteMediaStream().audioTracks.get(0);
    // While relayed, the opponent's audio on the phone has volume 0; after the disconnect it is
    // back at 2.5.
    assertEquals(0.0, (double) ReflectionHelpers.callInstanceMethod(opponentAudio, "volume"), 0);

    // Connected: the button offers to disconnect, which cancels the TV side's screen.
    call.get().findViewById(R.id.tv_button).performClick();
    AlertDialog disconnect = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(Host.waitFor(() -> Host.texts(disconnect.getWindow().getDecorView()).contains("Living room")));
    // The negative button of the connected dialog is the disconnect action.
    disconnect.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Intent cancel = startedActivity();
    assertEquals(params.sessionId, cancel.getStringExtra(Constants.INTENT.CANCEL_LAUNCH_SESSION_ID));
    // The cancel intent is delivered to the TV screen that is already running, which must then
    // finish.
    tv.newIntent(cancel);
    assertTrue(tv.get().isFinishing());
    assertTrue(Host.waitFor(() -> app.getString(R.string.disconnected_text, "Living room").equals(ShadowToast.getTextOfLatestToast())));
    assertEquals(2.5, (double) ReflectionHelpers.callInstanceMethod(opponentAudio, "volume"), 0);
    // colorAccent is the tint with TVs present and no relay.
    assertEquals(app.getColor(R.color.colorAccent), tint());

    // Relayed again, the TV user leaves the relay screen: its ICE fails on the phone, which ends the relay too.
    ShadowToast.reset();
    openTvDialog("Living room");
    pick("Living room");
    ActivityController<AtvCallActivity> again = Robolectric.buildActivity(AtvCallActivity.class, startedActivity()).setup();
    assertTrue(Host.waitFor(() -> tint() == app.getColor(R.color.effectgreen) && session.connections.get(RELAY) != null
        && session.connections.get(RELAY).getIceConnectionState().getValue() == PeerConnection.IceConnectionState.CONNECTED));
    // Pausing and stopping stands for the TV user leaving. The phone must see the relay end
    // without any dialog action.
    again.pause().stop();
    assertTrue(again.get().isFinishing());
    again.destroy();
    assertTrue(Host.waitFor(() -> app.getString(R.string.disconnected_text, "Living room").equals(ShadowToast.getTextOfLatestToast())));
    assertEquals(app.getColor(R.color.colorAccent), tint());
  }

  @Test
  public void tvsWithoutTheAppOfferTheStoreAndALaunchErrorIsToasted() {
    // An unreachable LG TV makes the launch fail with the connecting-error toast.
    lg.reachable = false;
    openTvDialog("LG webOS TV", "Samsung TV", "Living room");
    pick("LG webOS TV");
    assertTrue(Host.waitFor(() -> app.getString(R.string.error_connecting_tv).equals(ShadowToast.getTextOfLatestToast())));

    // Reachable again but without the webOS app, picking it leads to the install dialog. Install
    // then records one store launch of WEBOS_APP_ID.
    lg.reachable = true;
    openTvDialog("LG webOS TV");
    pick("LG webOS TV");
    install();
    assertEquals(Collections.singletonList(Constants.TvLaunch.WEBOS_APP_ID), lg.storeLaunches);

    // The LG TV stays chosen until disconnected; then the Samsung TV, without the app and with it.
    disconnect();
    openTvDialog("Samsung TV");
    pick("Samsung TV");
    install();
    assertEquals(Collections.singletonList(Constants.TvLaunch.TIZEN_APP_ID), samsung.storeLaunches);
    disconnect();
    // With the Tizen app installed, picking the TV launches it straight away. Its launch payload
    // carries the relay stream id as JSON.
    samsung.installedApps.add(Constants.TvLaunch.TIZEN_APP_ID);
    openTvDialog("Samsung TV");
    pick("Samsung TV");
    assertTrue(Host.waitFor(() -> tint() == app.getColor(R.color.effectgreen)));
    assertTrue(samsung.runningApps.get(Constants.TvLaunch.TIZEN_APP_ID).toString().contains("\"streamId\":\"" + RELAY + "\""));
  }

  @Test
  public void launchesOnThePickedTvWhenAnotherTvsAddressStartsWithItsAddress() {
    DiscoveryManager.removeDevice(lg);
    DiscoveryManager.removeDevice(samsungTv);
    ConnectableDevice kitchen = DiscoveryManager.addDevice(new ConnectableDevice("192.168.1.1", "Kitchen", "LG 43UK", "4"));
    // The third argument lists Hall as already having the Tizen app, so a mistaken launch there
    // would show in hall.runningApps.
    Service hall = Service.addDevice("Hall", "http://192.168.1.12:8001/api/v2/", Constants.TvLaunch.TIZEN_APP_ID);
    // These devices are removed in finally because tearDown removes only the fields' devices.
    try {
      kitchen.installedApps.add(Constants.TvLaunch.WEBOS_APP_ID);
      openTvDialog("Kitchen");
      pick("Kitchen");
      assertTrue(Host.waitFor(() -> tint() == app.getColor(R.color.effectgreen)));
      assertTrue(kitchen.runningApps.containsKey(Constants.TvLaunch.WEBOS_APP_ID));
      assertTrue(hall.runningApps.isEmpty());
    } finally {
      DiscoveryManager.removeDevice(kitchen);
      Service.removeDevice(hall);
    }
  }

  /** Turning the phone makes a new call screen; the one before no longer follows the TVs. */
  @Test
  public void aTurnedCallScreenAloneFollowsTheTvs() {
    // With TVs found and no relay, the tint starts at accent.
    int accent = app.getColor(R.color.colorAccent);
    assertTrue(Host.waitFor(() -> tint() == accent));
    View before = call.get().findViewById(R.id.tv_button);
    // recreate() replaces the activity, while `before` still holds the old screen's button.
    call.recreate();
    // Removing every TV must change only the new screen's tint, to colorSecondaryDark.
    for (ConnectableDevice tv : new ConnectableDevice[] {lg, samsungTv, androidTv}) {
      DiscoveryManager.removeDevice(tv);
    }
    assertTrue(Host.waitFor(() -> tint() == app.getColor(R.color.colorSecondaryDark)));
    assertEquals(accent, before.getBackgroundTintList().getDefaultColor());
  }

  /** A registered user on Wi-Fi, with camera and permissions, calls PEER as the contact list does; PEER answers. */
  private void startCall() {
    // Permissions, a front camera and a connected Wi-Fi network are the conditions the call needs.
    shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    ShadowCamera.addCameraInfo(0, front);
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    FirebaseApp firebase = FirebaseApp.getInstance(app.getString(R.string.app_name));
    FirebaseAuth.getInstance(firebase).signInWithCustomToken("custom:" + ME);
    Prefser prefs = new Prefser(app.getSharedPreferences("tbSharedPreferences", Context.MODE_PRIVATE));
    prefs.put("verifiedPhoneNumber", ME);
    prefs.put("consented", true);
    // A single TURN entry is written where the app reads its TURN servers.
    Map<String, Object> turn = new HashMap<>();
    turn.put("urls", "turn:turn.invalid:3478");
    turn.put("username", "u");
    turn.put("credential", "c");
    FirebaseDatabase.getInstance(firebase).getReference("turnTokens/turnTokens").setValue(Collections.singletonList(turn));
    DatabaseReference sessions = FirebaseDatabase.getInstance(firebase).getReference("sessions");

    // The activity is built without running its lifecycle, so injection gives access to
    // ApplicationAccess first.
    call = Robolectric.buildActivity(CallActivity.class);
    Injector.INSTANCE.getAppComponent().inject(call.get());
    ApplicationAccess access = call.get().applicationAccess;
    // The session is created only after the TURN servers and the access token have arrived.
    assertTrue(Host.waitFor(() -> access.turnServers.hasValue() && access.accessToken.hasValue()));
    access.createSession(PEER).subscribe();
    assertTrue(Host.waitFor(() -> access.session.hasValue()));
    // setup() runs once the session exists, so the call screen starts with it.
    call.setup();
    LiveSession session = access.session.getValue();
    // The peer signals under sessions/<sessionId>, addressed to this phone's client id.
    peer = new Peer(app, sessions.child(session.sessionData.sessionId), access.getClientUniqueId());
    // The call is up once the PEER_DUID connection is ICE-connected and has a remote stream.
    assertTrue(Host.waitFor(() -> session.connections.get(PEER_DUID) != null
        && session.connections.get(PEER_DUID).getIceConnectionState().getValue() == PeerConnection.IceConnectionState.CONNECTED));
    assertNotNull(session.connections.get(PEER_DUID).getRemoteMediaStream());
  }

  /**
   * This helper waits for each name in turn. Its assertion message is the missing name.
   */
  private void openTvDialog(String... tvs) {
    call.get().findViewById(R.id.tv_button).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    for (String tv : tvs) {
      assertTrue(tv, Host.waitFor(() -> Host.texts(dialog.getWindow().getDecorView()).contains(tv)));
    }
  }

  /**
   * Only rows the RecyclerView has laid out are searched. Clicking the first row whose texts
   * contain the name picks it, and no matching row is an AssertionError.
   */
  private void pick(String tv) {
    RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
    for (int i = 0; i < list.getChildCount(); i++) {
      if (Host.texts(list.getChildAt(i)).contains(tv)) {
        list.getChildAt(i).performClick();
        return;
      }
    }
    throw new AssertionError(tv + " not listed");
  }

  /** The install dialog: Install opens the TV's store page. */
  private void install() {
    // The install dialog is recognised by its title view, polled until present.
    assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.install_dialog_title) != null));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.install_on_tv)));
    // The positive button is clicked, the looper idled, then clicked again.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.idle();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /**
   * This assumes a relay is active, so the TV button opens the dialog whose negative button
   * disconnects.
   */
  private void disconnect() {
    call.get().findViewById(R.id.tv_button).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Host.idle();
  }

  private int tint() {
    // The tint's default colour encodes the TV state these tests check: effectgreen while relayed,
    // colorAccent with TVs and no relay, colorSecondaryDark with none.
    return call.get().<View>findViewById(R.id.tv_button).getBackgroundTintList().getDefaultColor();
  }

  private Intent startedActivity() {
    // A one-element array lets the lambda store the intent it polls. Each call consumes the next
    // started activity, so the calls must match the launches in order.
    Intent[] started = new Intent[1];
    assertTrue(Host.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
    return started[0];
  }

  /** The called phone, with the app's own signalling and Connection: offers its camera video to this device. */
  private static class Peer implements SignalTransport.Receiver {
    /**
     * This is the peer's own Firebase transport, writing as PEER_DUID into the same session node.
     */
    final FirebaseSignalTransport signaling;
    final Connection connection;
    private final Host.TestCamera camera = new Host.TestCamera();

    Peer(Context context, DatabaseReference session, String phone) {
      // A factory for the peer side, kept apart from the phone's connections.
      PeerConnectionFactory factory = new PeerConnectionFactory(null);
      connection = new Connection(phone, Connection.PeerConnectionType.TO_REMOTE, factory, new ArrayList<>());
      connection.setLocalStream(camera.stream(factory, PEER_DUID));
      signaling = new FirebaseSignalTransport(session, PEER_DUID);
      signaling.subscribeToSession(this);
      // The offer is published first, then every batch of new ICE candidates as it is emitted,
      // both addressed to the phone's id.
      connection.createOffer().flatMap(offer -> {
        signaling.publish(phone, offer);
        return connection.getNewIceCandidates();
      }).subscribe(candidates -> signaling.publish(phone, candidates));
    }

    void frame() {
      camera.frame();
    }

    @Override public void onSdpReceived(String id, SessionDescription sdp) {
      // Only the first answer is applied. Offers and repeated answers are ignored.
      if (sdp.type == SessionDescription.Type.ANSWER && !connection.isSdpAnswerHandled()) {
        connection.setRemoteAnswer(sdp).subscribe();
      }
    }

    @Override public void onIceCandidatesReceived(String id, ArrayList<IceCandidate> candidates) {
      connection.setRemoteIceCandidates(candidates);
    }

    /**
     * The relay state plays no part in the peer's behaviour.
     */
    @Override public void onIsRelayedStateChange(boolean isRelayed) { }
  }
}
