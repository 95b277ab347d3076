/* Stand-in for the Firebase SDK (base exception). */
package com.google.firebase;

public class FirebaseException extends Exception {
  public FirebaseException(String message) {
    super(message);
  }
}
