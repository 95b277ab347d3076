/* Stand-in for Firebase Authentication: a verification id with the code entered. */
package com.google.firebase.auth;

public class PhoneAuthCredential {
  final String verificationId, smsCode;

  PhoneAuthCredential(String verificationId, String smsCode) {
    this.verificationId = verificationId;
    this.smsCode = smsCode;
  }
}
