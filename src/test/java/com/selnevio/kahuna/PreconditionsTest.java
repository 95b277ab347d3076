/*
 * Drives the idle page through the checks an EnforcePreconditionsActivity makes on resume, each
 * set up through the preferences, Firebase sign-in, granted permissions or network state. When
 * permissions or the network are missing, the page starts a blocker, which the test builds from
 * the started intent and answers. A missing registration sends the page to AppStartActivity, and
 * missing consent shows a terms dialog. The helpers build an activity and then run Host.idle,
 * because the checks' results arrive asynchronously. Between tests, Host.reset is called after
 * each one.
 */
package com.selnevio.kahuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.selnevio.kahuna.idlepage.IdlePageActivity;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.widget.PermissionsRequiredView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** The checks every EnforcePreconditionsActivity (here the idle page) makes on resume. */
@RunWith(RobolectricTestRunner.class)
public class PreconditionsTest {
  private static final String NUMBER = "+4915112345678";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The keys written through this ("consented", "verifiedPhoneNumber") set up the state the idle
   * page checks.
   */
  private final Prefser prefs = new Prefser(app.getSharedPreferences("tbSharedPreferences", Context.MODE_PRIVATE));

  @Before
  public void setUp() {
    // Registers camera 0 with the shadow camera before any activity is built.
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
  }

  @After
  public void tearDown() throws Exception {
    Host.reset();
  }

  @Test
  public void missingPermissionsOpenTheBlockerWhichAsksForThemAndClosesOnceGranted() {
    register();
    prefs.put("consented", true);
    Activity blocker = blocker(started(idlePage()));
    assertEquals(View.VISIBLE, blocker.findViewById(R.id.permissions_required_view).getVisibility());
    assertEquals(View.GONE, blocker.findViewById(R.id.permissions_denied_view).getVisibility());

    blocker.findViewById(R.id.permissions_request_button).performClick();
    ShadowActivity.PermissionsRequest request = shadowOf(blocker).getLastRequestedPermission();
    // The request button asks for exactly Constants.REQUIRED_PERMISSIONS, in the same order.
    assertEquals(Arrays.asList(Constants.REQUIRED_PERMISSIONS), Arrays.asList(request.requestedPermissions));
    // Granted in the shadow app first, so any re-check after the answer below sees them as held.
    shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
    answer(blocker, PackageManager.PERMISSION_GRANTED);
    assertTrue(Host.waitFor(blocker::isFinishing));

    // Granted and connected: the idle page now stays without a blocker in front of it.
    shadowOf(app).clearNextStartedActivities();
    // With everything in place, a freshly built idle page starts nothing.
    assertNull(shadowOf(idlePage()).getNextStartedActivity());
  }

  @Test
  public void aPermanentDenialLeadsToTheAppSettings() {
    Activity blocker = Robolectric.buildActivity(BlockerActivity.class).setup().get();
    blocker.findViewById(R.id.permissions_request_button).performClick();
    // A denial the system will still ask about again keeps asking.
    for (String permission : Constants.REQUIRED_PERMISSIONS) {
      // A rationale of true marks each denial as one the system may still ask about.
      shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    }
    answer(blocker, PackageManager.PERMISSION_DENIED);
    assertEquals(View.VISIBLE, blocker.findViewById(R.id.permissions_required_view).getVisibility());

    // Turning the rationale off for just the first permission is enough to make the next denial
    // permanent.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Constants.REQUIRED_PERMISSIONS[0], false);
    answer(blocker, PackageManager.PERMISSION_DENIED);
    assertEquals(View.GONE, blocker.findViewById(R.id.permissions_required_view).getVisibility());
    assertEquals(View.VISIBLE, blocker.findViewById(R.id.permissions_denied_view).getVisibility());
    blocker.findViewById(R.id.permissions_settings_button).performClick();
    Intent settings = shadowOf(blocker).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The settings intent targets this app's details page through a "package:" URI.
    assertEquals("package:" + app.getPackageName(), settings.getDataString());
    // Opening the settings leaves the blocker running underneath.
    assertFalse(blocker.isFinishing());
  }

  @Test
  public void anUnregisteredUserIsClearedAndSentToTheStart() {
    // Permissions are granted here so that only the registration state decides where the page
    // goes.
    shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
    // Signed in, but the number is gone.
    register();
    prefs.remove("verifiedPhoneNumber");
    assertEquals(AppStartActivity.class.getName(), started(idlePage()).getComponent().getClassName());
    // The redirect also signs the user out.
    assertNull(auth().getCurrentUser());

    // The number is there, but the sign-in is gone.
    register();
    auth().signOut();
    assertEquals(AppStartActivity.class.getName(), started(idlePage()).getComponent().getClassName());
    // This time the redirect also clears the stored number.
    assertFalse(prefs.contains("verifiedPhoneNumber"));
  }

  @Test
  public void theTermsDialogWaitsForTheAgeCheckboxAndStoresConsent() {
    shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
    register();
    Activity declining = idlePage();
    AlertDialog dialog = consentDialog(null);
    // Accept stays disabled until the age checkbox is ticked.
    assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Declining the terms finishes the page.
    assertTrue(declining.isFinishing());

    Activity accepting = idlePage();
    // Passing the old dialog makes the wait accept only the dialog of this new page.
    dialog = consentDialog(dialog);
    dialog.findViewById(R.id.assert_age_checkbox).performClick();
    assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Accepting writes a value under users/<number>/consented, which is polled here through
    // Host.read.
    assertTrue(Host.waitFor(() -> Host.read("users/" + NUMBER + "/consented") != null));
    assertFalse(dialog.isShowing());
    assertFalse(accepting.isFinishing());
  }

  @Test
  public void pausingAndResumingKeepsTheOneTermsDialogWorking() {
    shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
    register();
    // The controller is kept so the page can be paused and resumed.
    ActivityController<IdlePageActivity> page = Robolectric.buildActivity(IdlePageActivity.class).setup();
    AlertDialog dialog = consentDialog(null);
    page.pause().resume();
    // The wait is expected to run out; a second dialog would fail the assertSame below.
    Host.waitFor(1000, () -> ShadowDialog.getLatestDialog() != dialog);
    dialog.findViewById(R.id.assert_age_checkbox).performClick();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertFalse(dialog.isShowing());
    assertSame(dialog, ShadowDialog.getLatestDialog());
  }

  @Test
  public void losingTheNetworkOpensTheBlockerUntilItIsBack() {
    shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
    register();
    prefs.put("consented", true);
    Activity idlePage = idlePage();
    assertNull(shadowOf(idlePage).getNextStartedActivity());

    // Dropping the mobile connection makes the running idle page start a blocker.
    Host.network(ConnectivityManager.TYPE_MOBILE, false);
    Activity blocker = blocker(started(idlePage));
    assertTrue(Host.waitFor(() -> blocker.findViewById(R.id.blocker_no_network_text).getVisibility() == View.VISIBLE));
    assertFalse(blocker.isFinishing());
    Host.network(ConnectivityManager.TYPE_MOBILE, true);
    assertTrue(Host.waitFor(blocker::isFinishing));
  }

  /** A registered user as registration leaves one: signed in, the number stored. */
  private void register() {
    // The token carries the number after the "custom:" prefix.
    auth().signInWithCustomToken("custom:" + NUMBER);
    prefs.put("verifiedPhoneNumber", NUMBER);
  }

  private FirebaseAuth auth() {
    // The auth instance of the Firebase app named by the app_name string.
    return FirebaseAuth.getInstance(FirebaseApp.getInstance(app.getString(R.string.app_name)));
  }

  private Activity idlePage() {
    Activity activity = Robolectric.buildActivity(IdlePageActivity.class).setup().get();
    Host.idle();
    return activity;
  }

  /**
   * Takes the next started intent, and waits for one if none has been started yet. The wait only
   * peeks, so the get after it still consumes the intent. The result is null if nothing starts.
   */
  private Intent started(Activity activity) {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    if (intent == null) {
      Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
      intent = shadowOf(activity).getNextStartedActivity();
    }
    return intent;
  }

  /**
   * Fails unless the intent targets BlockerActivity, then builds the blocker from that same
   * intent.
   */
  private static Activity blocker(Intent intent) {
    assertEquals(BlockerActivity.class.getName(), intent.getComponent().getClassName());
    Activity blocker = Robolectric.buildActivity(BlockerActivity.class, intent).setup().get();
    Host.idle();
    return blocker;
  }

  /**
   * Answers the blocker's permission request as the system would, giving one result for every
   * required permission. For example, with three permissions and PERMISSION_DENIED, the array is
   * three denials. The call goes straight to onRequestPermissionsResult with the view's request
   * code.
   */
  private static void answer(Activity blocker, int result) {
    int[] results = new int[Constants.REQUIRED_PERMISSIONS.length];
    Arrays.fill(results, result);
    blocker.onRequestPermissionsResult(PermissionsRequiredView.REQUEST_CODE, Constants.REQUIRED_PERMISSIONS, results);
    Host.idle();
  }

  /**
   * Waits for a showing AlertDialog that is not previous. A null previous accepts the first such
   * dialog.
   */
  private static AlertDialog consentDialog(AlertDialog previous) {
    assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
        && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()));
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }
}
