/*
 * Builds a centred vertical column of an explanation text and a button whose click opens this
 * app's details page in the system settings.
 */
package com.selnevio.kahuna.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevio.kahuna.R;

/**
 * Shown after a permission was denied for good: only the app's system settings can grant it now,
 * so the button opens them.
 */
public class PermissionsDeniedView extends LinearLayout {

  public PermissionsDeniedView(Context context) {
    // Delegates with null attributes so construction from code and from a layout share one setup.
    this(context, null);
  }

  public PermissionsDeniedView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    TextView text = new TextView(context);
    text.setText(R.string.permissions_denied_text);
    text.setGravity(Gravity.CENTER);
    addView(text);
    Button button = new Button(context);
    button.setId(R.id.permissions_settings_button);
    button.setText(R.string.permissions_denied_button);
    button.setOnClickListener(view -> openAppSettings());
    addView(button);
  }

  public void openAppSettings() {
    Context context = getContext();
    // The package URI names this app, so the settings screen opens on its own details page.
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.getPackageName(), null));
    // Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK;
    // findActivity unwraps context wrappers to tell the two cases apart.
    if (PermissionsRequiredView.findActivity(context) == null) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }
}
