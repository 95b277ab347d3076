/* Stand-in for Crashlytics (crash reporting service): nothing is sent; keys are kept and log
 * lines and exceptions go to android.util.Log. */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics extends Kit {
  private static final String TAG = "Crashlytics";
  static final Map<String, String> KEYS = new HashMap<>();

  public static void setString(String key, String value) {
    KEYS.put(key, value);
  }

  public static void log(String message) {
    Log.d(TAG, message);
  }

  public static void log(int priority, String tag, String message) {
    Log.println(priority, tag == null ? TAG : tag, message);
  }

  public static void logException(Throwable throwable) {
    Log.e(TAG, "Non-fatal " + KEYS, throwable);
  }
}
