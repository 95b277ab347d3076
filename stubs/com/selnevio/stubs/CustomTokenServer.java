/*
 * Stand-in for the custom-token endpoint behind rest/CustomTokenApi (a backend function):
 * GET getCustomToken?uid=<uid> with "Authorization: Bearer <idToken>" -> 200 {"token":"custom:<uid>"}, 401 without.
 */
package com.selnevio.stubs;

import com.google.gson.Gson;

import java.util.Collections;

import fi.iki.elonen.NanoHTTPD;

public class CustomTokenServer extends NanoHTTPD {
  /** Port 0 picks a free one (see getListeningPort() after start()). */
  public CustomTokenServer(int port) {
    super(port);
  }

  @Override
  public Response serve(IHTTPSession session) {
    String auth = session.getHeaders().get("authorization"), uid = session.getParms().get("uid");
    if (!session.getUri().endsWith("/getCustomToken")) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    if (auth == null || !auth.matches("Bearer \\S+")) return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Unauthorized");
    if (uid == null || uid.isEmpty()) return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "uid missing");
    return newFixedLengthResponse(Response.Status.OK, "application/json",
        new Gson().toJson(Collections.singletonMap("token", "custom:" + uid)));
  }
}
