package com.selnevio.kahuna.util;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * Keeps the screen on while the activity's window is shown, on top of the precondition checks.
 */
public abstract class WakeLockActivity extends EnforcePreconditionsActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The flag lives and dies with the window, so no wake lock permission and no release call are
    // needed.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
