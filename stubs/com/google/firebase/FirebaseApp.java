/* Stand-in for the Firebase SDK: named apps in this process. Tests reset them with clearInstancesForTest(). */
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
  public static final String DEFAULT_APP_NAME = "[DEFAULT]";
  private static final Map<String, FirebaseApp> APPS = new HashMap<>();
  private final FirebaseOptions options;

  private FirebaseApp(FirebaseOptions options) {
    this.options = options;
  }

  /** Default app from the string resources google_app_id, google_api_key, google_project_id; null if they are missing. */
  public static synchronized FirebaseApp initializeApp(Context context) {
    if (APPS.containsKey(DEFAULT_APP_NAME)) return APPS.get(DEFAULT_APP_NAME);
    String appId = string(context, "google_app_id"), project = string(context, "google_project_id");
    if (appId == null || project == null) return null;
    // The database URL is built from google_project_id here, while the SDK reads it from the
    // firebase_database_url resource; this stub also returns null when the project id is missing.
    return initializeApp(context, new FirebaseOptions.Builder().setApplicationId(appId)
        .setApiKey(string(context, "google_api_key"))
        .setDatabaseUrl("https://" + project + ".firebaseio.com/").build(), DEFAULT_APP_NAME);
  }

  /**
   * The context argument is ignored in this stub.
   */
  public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
    if (APPS.containsKey(name)) throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
    FirebaseApp app = new FirebaseApp(options);
    APPS.put(name, app);
    return app;
  }

  public static FirebaseApp getInstance() {
    return getInstance(DEFAULT_APP_NAME);
  }

  public static synchronized FirebaseApp getInstance(String name) {
    FirebaseApp app = APPS.get(name);
    if (app == null) throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist. Available app names: " + APPS.keySet());
    return app;
  }

  public static synchronized void clearInstancesForTest() {
    APPS.clear();
  }

  public FirebaseOptions getOptions() {
    return options;
  }

  private static String string(Context c, String name) {
    int id = c.getResources().getIdentifier(name, "string", c.getPackageName());
    return id == 0 ? null : c.getString(id);
  }
}
