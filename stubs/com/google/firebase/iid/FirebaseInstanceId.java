/* Stand-in for Firebase Instance ID: an id and FCM token per FirebaseApp, new ones after deleteInstanceId(). */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
  private static final Map<FirebaseApp, FirebaseInstanceId> IDS = new HashMap<>();
  private String id, token;

  public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
    return IDS.computeIfAbsent(app, a -> new FirebaseInstanceId());
  }

  public synchronized String getId() {
    if (id == null) id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    return id;
  }

  public synchronized String getToken() {
    // A token is made at once here; the real getToken() can return null until one is fetched.
    if (token == null) token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
    return token;
  }

  public synchronized void deleteInstanceId() throws IOException {
    id = null;
    token = null;
  }
}
