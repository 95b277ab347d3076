/*
 * Stand-in for Firebase phone authentication. verifyPhoneNumber "sends" a random 6-digit code; a run or test reads
 * that SMS with the static PhoneAuthProvider.lastSentCode(phoneNumber). Only that code signs in.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
  private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
  private static final Map<String, String[]> SENT = new HashMap<>(); // verification id -> {phone, code}
  private static final Map<String, String> LAST = new HashMap<>(); // phone -> code
  private static final Random RANDOM = new Random();

  public static PhoneAuthProvider getInstance() {
    return INSTANCE;
  }

  public static synchronized String lastSentCode(String phoneNumber) {
    return LAST.get(phoneNumber);
  }

  /**
   * timeout and unit are ignored and onVerificationCompleted is never called here, while the SDK
   * may complete verification by itself; a sent code also never expires and can be used again.
   */
  public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Executor executor,
      OnVerificationStateChangedCallbacks callbacks) {
    if (phoneNumber == null || !phoneNumber.matches("\\+[1-9]\\d{6,14}")) {
      executor.execute(() -> callbacks.onVerificationFailed(new FirebaseException("The format of the phone number provided is incorrect.")));
      return;
    }
    String id = UUID.randomUUID().toString(), code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
    synchronized (PhoneAuthProvider.class) {
      SENT.put(id, new String[] {phoneNumber, code});
      LAST.put(phoneNumber, code);
    }
    executor.execute(() -> callbacks.onCodeSent(id, new ForceResendingToken()));
  }

  public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
    return new PhoneAuthCredential(verificationId, smsCode);
  }

  static synchronized String verify(PhoneAuthCredential c) {
    String[] sent = SENT.get(c.verificationId);
    return sent != null && sent[1].equals(c.smsCode) ? sent[0] : null;
  }

  public abstract static class OnVerificationStateChangedCallbacks {
    public abstract void onVerificationCompleted(PhoneAuthCredential credential);

    public abstract void onVerificationFailed(FirebaseException e);

    public void onCodeSent(String verificationId, ForceResendingToken token) {
    }
  }

  public static class ForceResendingToken {
  }
}
