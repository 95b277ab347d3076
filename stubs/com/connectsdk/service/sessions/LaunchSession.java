/* Stand-in for the Connect SDK LaunchSession (an app started on an LG TV). */
package com.connectsdk.service.sessions;

public class LaunchSession {
    private final String appId;

    public LaunchSession(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public String toString() {
        return "LaunchSession " + appId;
    }
}
