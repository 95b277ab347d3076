package com.selnevio.kahuna.rest;

/**
 * Reply of the custom token endpoint: {"token": "..."}.
 */
public class TokenReply {
  /**
   * Set by deserialisation; it stays null when the reply has no "token" field.
   */
  private String token;

  public String getToken() {
    return token;
  }
}
