package com.selnevio.kahuna.firebase.parsing;

import org.webrtc.PeerConnection;

/**
 * One entry of the turnTokens list in the database; either urls or url holds the server URI.
 */
public class FirebaseIceServer {
  private String url;
  private String urls;
  private String username;
  private String credential;

  /**
   * Database deserialization needs a public no-argument constructor.
   */
  public FirebaseIceServer() {}

  public PeerConnection.IceServer toIceServer() {
    // urls wins over url. Missing username or credential become empty strings, so a server without
    // credentials still builds.
    return new PeerConnection.IceServer(urls != null ? urls : url,
        username != null ? username : "", credential != null ? credential : "");
  }

  @Override
  public String toString() {
    return String.format("[%s %s]", urls != null ? urls : url, username);
  }
}
