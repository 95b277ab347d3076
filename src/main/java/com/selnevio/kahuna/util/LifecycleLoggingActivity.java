/*
 * Base activity that writes a debug line, tagged with the concrete subclass's simple name, in each
 * of six lifecycle callbacks.
 */
package com.selnevio.kahuna.util;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import timber.log.Timber;

/**
 * Base activity that logs its lifecycle callbacks.
 */
public abstract class LifecycleLoggingActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // For the starting callbacks the line is logged after super, once the framework step has run.
    Timber.d("%s onCreate", getClass().getSimpleName());
  }

  @Override
  protected void onStart() {
    super.onStart();
    Timber.d("%s onStart", getClass().getSimpleName());
  }

  @Override
  protected void onResume() {
    super.onResume();
    Timber.d("%s onResume", getClass().getSimpleName());
  }

  @Override
  protected void onPause() {
    // For the stopping callbacks the line is logged before super, ahead of the framework's
    // teardown.
    Timber.d("%s onPause", getClass().getSimpleName());
    super.onPause();
  }

  @Override
  protected void onStop() {
    Timber.d("%s onStop", getClass().getSimpleName());
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    Timber.d("%s onDestroy", getClass().getSimpleName());
    super.onDestroy();
  }
}
