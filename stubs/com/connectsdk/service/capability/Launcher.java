/* Stand-in for the Connect SDK Launcher capability (LG TVs); ConnectableDevice implements it. */
package com.connectsdk.service.capability;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.sessions.LaunchSession;

public interface Launcher {
    void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener);

    void launchAppStore(String appId, AppLaunchListener listener);

    void closeApp(LaunchSession launchSession, ResponseListener<Object> listener);

    interface AppLaunchListener extends ResponseListener<LaunchSession> {
    }
}
