/*
 * Builds a centred column of an explanation and a button that asks the system for every permission
 * in Constants.REQUIRED_PERMISSIONS under REQUEST_CODE. requestPermissions needs the hosting
 * Activity, which findActivity digs out of a possibly wrapped context. With no activity it only
 * logs a warning. PermissionsDeniedView reuses findActivity to decide how to start the settings
 * screen.
 */
package com.selnevio.kahuna.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevio.kahuna.R;
import com.selnevio.kahuna.util.Constants;

import timber.log.Timber;

/**
 * Explains why the app needs its permissions; the button asks for all of them. The answer goes to
 * the activity's onRequestPermissionsResult with {@link #REQUEST_CODE}.
 */
public class PermissionsRequiredView extends LinearLayout {
  /**
   * The activity's result handler compares the request code against this value to pick out this
   * request's answer.
   */
  public static final int REQUEST_CODE = 4711;

  public PermissionsRequiredView(Context context) {
    this(context, null);
  }

  public PermissionsRequiredView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    TextView text = new TextView(context);
    text.setText(R.string.permissions_required_text);
    text.setGravity(Gravity.CENTER);
    addView(text);
    Button button = new Button(context);
    button.setId(R.id.permissions_request_button);
    button.setText(R.string.permissions_required_button);
    button.setOnClickListener(view -> requestPermissions());
    addView(button);
  }

  public void requestPermissions() {
    Activity activity = findActivity(getContext());
    // Without an activity nothing is requested, so the click has no visible effect.
    if (activity == null) {
      Timber.w("PermissionsRequiredView is not shown in an activity");
      return;
    }
    ActivityCompat.requestPermissions(activity, Constants.REQUIRED_PERMISSIONS, REQUEST_CODE);
  }

  static Activity findActivity(Context context) {
    // Unwraps ContextWrapper layers until an Activity or a non-wrapper context is reached; the
    // Activity check is needed because Activity is itself a ContextWrapper and would otherwise be
    // unwrapped too.
    while (context instanceof ContextWrapper && !(context instanceof Activity)) {
      context = ((ContextWrapper) context).getBaseContext();
    }
    // Null when the chain ends in a context that is not an Activity, such as the application.
    return (Activity) (context instanceof Activity ? context : null);
  }
}
