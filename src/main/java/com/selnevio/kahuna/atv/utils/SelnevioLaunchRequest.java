/*
 * Holds an HTTP method from NanoHTTPD together with either a session id or launch parameters. Each
 * constructor sets only one of the two and leaves the other null.
 */
package com.selnevio.kahuna.atv.utils;

import com.selnevio.kahuna.tvConnect.LaunchParams;

import fi.iki.elonen.NanoHTTPD;

public class SelnevioLaunchRequest {
    public NanoHTTPD.Method method;
    public String sessionId;
    public LaunchParams params;

    public SelnevioLaunchRequest(NanoHTTPD.Method method, String sessionId) {
        this.method = method;
        this.sessionId = sessionId;
    }

    public SelnevioLaunchRequest(NanoHTTPD.Method method, LaunchParams params) {
        this.method = method;
        this.params = params;
    }
}
