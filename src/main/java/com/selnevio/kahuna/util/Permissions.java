/*
 * Static check of whether a context holds every given permission.
 */
package com.selnevio.kahuna.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class Permissions {
  private Permissions() {
  }

  /**
   * True when every given permission is granted.
   */
  public static boolean hasPermissions(Context context, String... permissions) {
    // Returns false at the first missing permission; with no permissions given the loop never runs
    // and the result is true.
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }
}
