package com.selnevio.kahuna.firebase.parsing;

import java.util.Locale;

import org.webrtc.SessionDescription;

/**
 * SDP entry as stored in the database: the same fields as a written SessionDescription, type
 * ("OFFER", "ANSWER", …) and description.
 */
public class FirebaseSessionDescription {
  private String type;
  private String description;

  public FirebaseSessionDescription() {}

  public SessionDescription getSessionDescription() {
    // Uppercasing with Locale.US makes "offer" map to OFFER on every device locale. A null type
    // throws NullPointerException, and an unknown one throws IllegalArgumentException.
    return new SessionDescription(SessionDescription.Type.valueOf(type.toUpperCase(Locale.US)), description);
  }
}
