/*
 * Robolectric tests that build IdlePageActivity for a user who is already registered and
 * consented. setUp grants the required permissions, signs in on the Firebase app named by app_name
 * with a custom token built from NUMBER, and stores the verified number and consent in shared
 * preferences. Each test drives the page through its views, dialogs and toolbar menu, then checks
 * started activities, toasts, dialog titles, button tints and database entries read through Host.
 * Asynchronous results are awaited with Host.waitFor and Host.idle. tearDown clears discovery,
 * lets pending work run, stops any token server and resets Host, so no state reaches the next
 * test.
 */
package com.selnevio.kahuna.idlepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.selnevio.kahuna.Host;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.contactlist.ContactListActivity;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.stubs.CustomTokenServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.SurfaceViewRenderer;

/** The idle page of a registered, consented user with permissions granted. */
@RunWith(RobolectricTestRunner.class)
public class IdlePageTest {
  /**
   * Serves as the sign-in token suffix and as the database key users/<NUMBER>, and must appear in
   * the remove-account dialog text.
   */
  private static final String NUMBER = "+4915112345678";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Same preferences name and mode as the page's store: the remove-account test checks the
   * verified number disappears from it.
   */
  private final Prefser prefs = new Prefser(app.getSharedPreferences("tbSharedPreferences", Context.MODE_PRIVATE));
  /**
   * Only the IP address, friendly name and model name are used; the TV dialog is expected to list
   * the friendly name with its square brackets removed.
   */
  private final ConnectableDevice tv = new ConnectableDevice("127.0.0.1", "[LG] webOS TV", "LG Smart TV", "55UK6300");
  /**
   * Stays null unless the TV test starts a server, and JUnit builds a new instance per test, so
   * tearDown only stops a server started in that same test.
   */
  private CustomTokenServer tokenServer;

  @Before
  public void setUp() {
    shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
    FirebaseAuth.getInstance(FirebaseApp.getInstance(app.getString(R.string.app_name))).signInWithCustomToken("custom:" + NUMBER);
    prefs.put("verifiedPhoneNumber", NUMBER);
    prefs.put("consented", true);
  }

  @After
  public void tearDown() throws Exception {
    // addDevice and removeDevice are static, so a TV left added, for example by a failed
    // assertion, would still be found by the next test's page.
    DiscoveryManager.removeDevice(tv);
    // Runs pending work first, so it finishes while the token server is still up.
    Host.idle();
    if (tokenServer != null) {
      tokenServer.stop();
    }
    Host.reset();
  }

  @Test
  public void showsTheCameraPreviewAndOpensTheContacts() throws Exception {
    // Registers one camera with id 0; without it the page cannot open a camera, which is the case
    // the next test covers.
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    Activity idlePage = Robolectric.buildActivity(IdlePageActivity.class).setup().get();
    // The camera's frames reach the preview.
    Field firstFrame = SurfaceViewRenderer.class.getDeclaredField("firstFrameRendered");
    firstFrame.setAccessible(true);
    // The flag is read by reflection on the renderer view, and the assertion fails if waitFor
    // reports it never turned true.
    assertTrue(Host.waitFor(() -> get(firstFrame, idlePage.findViewById(R.id.local_video_view))));
    assertFalse(idlePage.isFinishing());
    // getNextStartedActivity removes the intent it returns, so null here shows the page started
    // nothing on its own, and the later call sees only the contacts click.
    assertNull(shadowOf(idlePage).getNextStartedActivity());

    idlePage.findViewById(R.id.contacts_button).performClick();
    assertEquals(ContactListActivity.class.getName(), shadowOf(idlePage).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void withoutACameraItSaysSoAndCloses() {
    Activity idlePage = Robolectric.buildActivity(IdlePageActivity.class).setup().get();
    // With no camera info added, the page shows the could-not-open-camera toast and finishes.
    assertEquals(app.getString(R.string.could_not_open_camera), ShadowToast.getTextOfLatestToast());
    assertTrue(idlePage.isFinishing());
  }

  @Test
  public void theTvButtonFollowsTheFoundTvsAndItsDialogSaysWhy() {
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    try {
      // Uses the same fixed port as RegistrationTest; on IOException the test goes on with
      // whatever server already holds the port.
      tokenServer = new CustomTokenServer(8089);
      tokenServer.start();
    } catch (IOException e) {
      // Another run on this machine already serves the (stateless) token endpoint.
      tokenServer = null;
    }
    Activity idlePage = Robolectric.buildActivity(IdlePageActivity.class).setup().get();
    View tvButton = idlePage.findViewById(R.id.tv_button);
    // Three states in order: without Wi-Fi the dialog asks for it, on Wi-Fi with no TV it says
    // none were found, and with the TV added it lists it.
    assertEquals(app.getString(R.string.has_to_be_on_wifi), tvDialogTitle(tvButton));

    Host.network(ConnectivityManager.TYPE_WIFI, true);
    assertEquals(app.getString(R.string.no_tvs_title), tvDialogTitle(tvButton));

    DiscoveryManager.addDevice(tv);
    // The tint changes only some time after the TV is added, so it is awaited instead of checked
    // at once.
    assertTrue(Host.waitFor(() -> tint(tvButton) == app.getResources().getColor(R.color.colorAccent)));
    assertEquals(app.getString(R.string.available_tvs_on_wifi), tvDialogTitle(tvButton));
    assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("LG webOS TV"));

    DiscoveryManager.removeDevice(tv);
    // Removing the TV turns the tint back to colorSecondaryDark, awaited the same way.
    assertTrue(Host.waitFor(() -> tint(tvButton) == app.getResources().getColor(R.color.colorSecondaryDark)));
  }

  @Test
  public void removeAccountAsksThenUnregistersAndCloses() {
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    Activity idlePage = Robolectric.buildActivity(IdlePageActivity.class).setup().get();
    String user = "users/" + NUMBER;
    // The device entry the app keeps for a registered user.
    assertTrue(Host.waitFor(() -> Host.read(user + "/devices") != null));
    Toolbar toolbar = idlePage.findViewById(R.id.toolbar);

    // Host.idle after each menu action lets the confirmation dialog appear before getLatestDialog
    // reads it.
    toolbar.getMenu().performIdentifierAction(R.id.menu_remove_account, 0);
    Host.idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(NUMBER));
    // Cancelling only dismisses the dialog; the page stays open.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Host.idle();
    assertFalse(dialog.isShowing());
    assertFalse(idlePage.isFinishing());

    toolbar.getMenu().performIdentifierAction(R.id.menu_remove_account, 0);
    Host.idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Confirming finishes the page at once and clears the number from preferences, while the
    // deletion of the whole user node is awaited because it completes later.
    assertTrue(idlePage.isFinishing());
    assertFalse(prefs.contains("verifiedPhoneNumber"));
    assertTrue(Host.waitFor(() -> Host.read(user) == null));
  }

  /** Clicks the TV button (after the click debounce) and reads the title of the dialog it opens, then closes it. */
  private static String tvDialogTitle(View tvButton) {
    // Advancing one second per call keeps repeated calls within one test outside the debounce
    // window; otherwise the click could be ignored and getLatestDialog would return the previous
    // dialog.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    tvButton.performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    Host.idle();
    String title = ((TextView) dialog.findViewById(R.id.list_dialog_title)).getText().toString();
    // Closing the dialog here means the next call reads a freshly opened one.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    return title;
  }

  private static int tint(View view) {
    // Gives 0 when no tint list is set, so comparisons with a theme colour stay false until the
    // page tints the button.
    return view.getBackgroundTintList() == null ? 0 : view.getBackgroundTintList().getDefaultColor();
  }

  /**
   * Reads a boolean field by reflection inside a waitFor condition; an IllegalAccessException
   * becomes an AssertionError, which fails the test.
   */
  private static boolean get(Field field, Object object) {
    try {
      return field.getBoolean(object);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }
}
