/* Stand-in for the tamir7 Contacts library: queries the device's ContactsContract provider
 * through the ContentResolver (a run or test registers that provider with its data). */
package com.github.tamir7.contacts;

import android.content.Context;

public final class Contacts {
  private static Context context;

  private Contacts() {
  }

  public static void initialize(Context context) {
    Contacts.context = context.getApplicationContext();
  }

  public static Query getQuery() {
    if (context == null) {
      throw new IllegalStateException("Contacts library not initialized");
    }
    return new Query(context);
  }
}
