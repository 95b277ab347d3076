/* Stand-in for the Connect SDK AppInfo (an app id on an LG TV). */
package com.connectsdk.core;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
