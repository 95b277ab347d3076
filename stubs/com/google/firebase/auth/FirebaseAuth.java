/*
 * Stand-in for Firebase Authentication: one current user per FirebaseApp; phone sign-in only with the code that
 * PhoneAuthProvider sent; custom tokens are "custom:<uid>" (as com.selnevio.stubs.CustomTokenServer issues them).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
  private static final Map<FirebaseApp, FirebaseAuth> AUTHS = new HashMap<>();
  private FirebaseUser user;

  public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
    return AUTHS.computeIfAbsent(app, a -> new FirebaseAuth());
  }

  public synchronized FirebaseUser getCurrentUser() {
    return user;
  }

  public synchronized void signOut() {
    user = null;
  }

  public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
    String phone = PhoneAuthProvider.verify(credential);
    if (phone == null) return fail("The sms verification code used to create the phone auth credential is invalid.");
    return signIn(new FirebaseUser(UUID.nameUUIDFromBytes(phone.getBytes()).toString().replace("-", "")));
  }

  public Task<AuthResult> signInWithCustomToken(String token) {
    // Only the "custom:" prefix is checked here; the SDK sends the token to the server, which
    // checks its signature.
    if (token == null || !token.startsWith("custom:") || token.length() == 7) return fail("The custom token format is incorrect.");
    return signIn(new FirebaseUser(token.substring(7)));
  }

  private synchronized Task<AuthResult> signIn(FirebaseUser u) {
    user = u;
    return new Task<>(() -> u, null);
  }

  private static Task<AuthResult> fail(String message) {
    return new Task<>(null, new FirebaseException(message));
  }
}
