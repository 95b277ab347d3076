package com.selnevio.kahuna.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Timber tree that hands every log line to the Crashlytics log and reports the throwables of
 * warnings and errors as non-fatal exceptions.
 */
public class CrashlyticsReportingTree extends Timber.Tree {
  @Override
  protected void log(int priority, String tag, String message, Throwable t) {
    Crashlytics.log(priority, tag, message);
    // Only warnings and errors that carry a throwable become non-fatal reports. Everything else
    // reaches the Crashlytics log only.
    if (t != null && priority >= Log.WARN) {
      Crashlytics.logException(t);
    }
  }
}
