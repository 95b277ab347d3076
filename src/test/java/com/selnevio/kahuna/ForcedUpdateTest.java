/*
 * Robolectric tests that write a minimum version into the app's database and then start
 * AppStartActivity. Above this build's version an update dialog appears that back does not close.
 * Its positive button opens the store URL, the dialog returns after the activity restarts, and its
 * negative button finishes the activity. At exactly this build's version the value reaches the
 * preferences and no dialog shows. Host.reset after each test clears the static Firebase, injector
 * and analytics state that would otherwise leak into the next test's application.
 */
package com.selnevio.kahuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.selnevio.kahuna.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A minimum supported version above this build's (31600015) blocks every screen with the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateTest {

  @After
  public void tearDown() throws Exception {
    Host.reset();
  }

  @Test
  public void minimumAboveThisVersionShowsTheUpdateDialog() {
    setMinimumVersion(31600016L);
    ActivityController<AppStartActivity> controller = Robolectric.buildActivity(AppStartActivity.class).create().start().resume();
    AppStartActivity activity = controller.get();
    // The system collects garbage at any time, e.g. while the database answers.
    System.gc();
    AlertDialog dialog = shownDialog();
    assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.force_update_title_text)));
    // Back must not dismiss the dialog; the user can only update or leave.
    dialog.onBackPressed();
    assertTrue(dialog.isShowing());

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling runs the work the click posted before the started intent is read.
    Host.idle();
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals(Constants.PLAY_STORE_URL, store.getDataString());

    // Back from the store without updating: the dialog is there again, and cancel closes the screen.
    controller.pause().stop().restart().start().resume();
    // Cancel on the dialog shown after the resume must finish the activity.
    shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Host.idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void minimumAtThisVersionShowsNothing() {
    setMinimumVersion(31600015L);
    AppStartActivity activity = Robolectric.buildActivity(AppStartActivity.class).setup().get();
    Prefser prefs = new Prefser(activity.getSharedPreferences(Constants.SharedPrefs.SHARED_PREFS_KEY, Context.MODE_PRIVATE));
    // Waiting for the stored minimum proves the database value has arrived before the test checks
    // for the absence of a dialog; otherwise that check could pass only because the read was
    // unfinished.
    assertTrue(Host.waitFor(() -> prefs.get(Constants.SharedPrefs.MIN_APP_VERSION_KEY, Long.class, 0L) == 31600015L));
    Host.idle();
    // Equal versions are supported: 31600015 is not above this build's version.
    assertNull(ShadowDialog.getLatestDialog());
    assertFalse(activity.isFinishing());
  }

  private static void setMinimumVersion(long versionCode) {
    // The app reads from the FirebaseApp named after the app_name string, not the default app, so
    // the value has to be written there.
    FirebaseApp app = FirebaseApp.getInstance(RuntimeEnvironment.getApplication().getString(R.string.app_name));
    FirebaseDatabase.getInstance(app).getReference(Constants.MINIMUM_SUPPORT_VERSION_CODE).setValue(versionCode);
  }

  private static AlertDialog shownDialog() {
    // Polls the looper for up to 10 s because the database answer arrives from a background
    // thread.
    assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }
}
