/* Stand-in for Firebase Authentication: the signed-in user; ID tokens are "idtoken.<uid>.<time>". */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
  private final String uid;

  FirebaseUser(String uid) {
    this.uid = uid;
  }

  public String getUid() {
    return uid;
  }

  public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
    // forceRefresh is ignored.
    return new Task<>(new GetTokenResult("idtoken." + uid + "." + System.currentTimeMillis()), null);
  }
}
