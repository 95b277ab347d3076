package com.selnevio.kahuna.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.util.Constants.SharedPrefs;

import io.reactivex.functions.Consumer;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class Utils {
  /**
   * 62 symbols, so each character carries about 5.95 bits.
   */
  private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Ignores whatever it is given; fits both the item and the error slot of a subscribe call.
   */
  public static final Consumer<Object> noop = new Consumer<Object>() {
    @Override
    public void accept(Object o) {
    }
  };

  private Utils() {
  }

  /**
   * The current time in UTC, e.g. "2017-06-01T12:30:00Z".
   */
  public static String getCurrentIso8601Date() {
    // A new formatter is made per call because SimpleDateFormat is not thread-safe. The 'Z' is a
    // literal and is correct only because the zone is set to UTC below.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  /**
   * Whole seconds from start to end.
   */
  public static long getDurationInSeconds(Date start, Date end) {
    // Integer division truncates toward zero, so 1999 ms gives 1 and -1500 ms gives -1. An end
    // before the start yields a negative result.
    return (end.getTime() - start.getTime()) / Constants.ONE_SECOND_IN_MILLISECONDS;
  }

  /**
   * Reads the minimum supported version code from the database once and stores it as a Long under
   * MIN_APP_VERSION_KEY, where EnforceAppVersionActivity observes it.
   */
  public static void forceUpdateCheck(Context context) {
    // The application context keeps the database listener from holding an activity.
    final Context appContext = context.getApplicationContext();
    FirebaseApp app;
    try {
      app = FirebaseApp.getInstance(appContext.getString(R.string.app_name));
    } catch (IllegalStateException e) {
      // The TV side does not set up the named app, only the default one.
      app = FirebaseApp.getInstance();
    }
    // The value is read once, not watched. Later changes in the database are not seen until the
    // next call.
    FirebaseDatabase.getInstance(app).getReference(Constants.MINIMUM_SUPPORT_VERSION_CODE)
      .addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          Object value = dataSnapshot.getValue();
          // A missing or non-numeric value, null included, leaves the stored preference as it was.
          if (value instanceof Number) {
            Timber.d("Minimum supported version code %s", value);
            // longValue covers both whole and fractional database numbers; a fraction is
            // truncated.
            new Prefser(appContext.getSharedPreferences(SharedPrefs.SHARED_PREFS_KEY, Context.MODE_PRIVATE))
              .put(SharedPrefs.MIN_APP_VERSION_KEY, ((Number) value).longValue());
          }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
          // On failure the value is only logged; the previously stored value stays in force.
          Timber.w("Minimum version check failed: %s", databaseError);
        }
      });
  }

  public static boolean isCurrentNetworkWifi(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // This is null when no network is active, which reads as not Wi-Fi.
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  /**
   * Random letters and digits, e.g. for session ids.
   */
  public static String randomString(int length) {
    // length 0 gives "". A negative length makes the StringBuilder constructor throw
    // NegativeArraySizeException.
    StringBuilder builder = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      builder.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
    }
    return builder.toString();
  }
}
