package com.selnevio.kahuna.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.util.Constants.SharedPrefs;

/**
 * Base activity that blocks use while the stored minimum app version is above this build's
 * version.
 */
public abstract class EnforceAppVersionActivity extends LifecycleLoggingActivity {
  protected Prefser prefs;
  private SharedPreferences sharedPreferences;
  private AlertDialog dialog;
  // SharedPreferences holds its change listeners weakly (the one Prefser's observe registers is
  // referenced from nowhere else and gets collected), so the activity keeps its own.
  private final SharedPreferences.OnSharedPreferenceChangeListener versionListener = (preferences, key) -> {
    if (SharedPrefs.MIN_APP_VERSION_KEY.equals(key)) {
      checkVersion();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    sharedPreferences = getSharedPreferences(SharedPrefs.SHARED_PREFS_KEY, MODE_PRIVATE);
    // Prefs are created in onCreate, so they exist before onResume listens to them.
    prefs = new Prefser(sharedPreferences);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refreshes the stored minimum version. The listener below reacts to any change.
    Utils.forceUpdateCheck(this);

    // Checks the current value now and again on every update.
    sharedPreferences.registerOnSharedPreferenceChangeListener(versionListener);
    checkVersion();
  }

  private void checkVersion() {
    // The 0L default means a missing key never forces an update; 31600015 is the version code of
    // this build.
    if (prefs.get(SharedPrefs.MIN_APP_VERSION_KEY, Long.class, 0L) > 31600015L) {
      updateNeeded();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The listener lives only between resume and pause, so the dialog is never shown while
    // paused.
    sharedPreferences.unregisterOnSharedPreferenceChangeListener(versionListener);
  }

  @Override
  protected void onDestroy() {
    // Dismissing here keeps a showing dialog from leaking the window of the destroyed activity.
    if (dialog != null) {
      dialog.dismiss();
    }
    super.onDestroy();
  }

  private void updateNeeded() {
    // The dialog is built once and reused on later emissions. It cannot be cancelled, so the user
    // must choose a button.
    if (dialog == null) {
      dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.force_update_title_text)
        .setCancelable(false)
        .setMessage(R.string.please_update_text)
        .setPositiveButton(R.string.take_me_to_play_store, (dialog, which) -> openAppStore())
        .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
        .create();
    }
    dialog.show();
  }

  private void openAppStore() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.PLAY_STORE_URL));
    // The store is opened in a new task, separate from this one.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }
}
