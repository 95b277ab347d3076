/* Stand-in for the Connect SDK ConnectableDevice (an LG TV): a run or test sets installedApps and reachable, and reads
 * runningApps (app id -> launch params) and storeLaunches (app ids whose store page was opened). Callbacks on the main looper. */
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConnectableDevice {
    public final Set<String> installedApps = new CopyOnWriteArraySet<>();
    public volatile boolean reachable = true;
    public final Map<String, Object> runningApps = new LinkedHashMap<>();
    public final List<String> storeLaunches = new CopyOnWriteArrayList<>();

    private final String ipAddress;
    private final String modelName;
    private String friendlyName;
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final Launcher launcher = new TvLauncher();

    /**
     * This stub ignores modelNumber and does not keep it, whereas the Connect SDK class stores it.
     */
    public ConnectableDevice(String ipAddress, String friendlyName, String modelName, String modelNumber) {
        this.ipAddress = ipAddress;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public List<ConnectableDeviceListener> getListeners() {
        return new ArrayList<>(listeners);
    }

    /**
     * This stub reports ready or failed from the reachable flag alone and connects no services,
     * unlike the Connect SDK.
     */
    public void connect() {
        post(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDeviceListener l : listeners) {
                    if (reachable) {
                        l.onDeviceReady(ConnectableDevice.this);
                    } else {
                        l.onConnectionFailed(ConnectableDevice.this, unreachable());
                    }
                }
            }
        });
    }

    public void disconnect() {
        post(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDeviceListener l : listeners) {
                    l.onDeviceDisconnected(ConnectableDevice.this);
                }
            }
        });
    }

    /**
     * This stub returns only its launcher, and only for classes it implements, giving null
     * otherwise; the Connect SDK looks capabilities up among the device's services.
     */
    public <T> T getCapability(Class<T> controllerClass) {
        return controllerClass.isInstance(launcher) ? controllerClass.cast(launcher) : null;
    }

    @Override
    public String toString() {
        return friendlyName + " (" + modelName + ", " + ipAddress + ")";
    }

    private ServiceCommandError unreachable() {
        return new ServiceCommandError(0, "Device " + ipAddress + " is not reachable", null);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private class TvLauncher implements Launcher {
        @Override
        public void launchAppWithInfo(final AppInfo appInfo, final Object params, final AppLaunchListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!reachable) {
                        listener.onError(unreachable());
                    } else if (!installedApps.contains(appInfo.getId())) {
                        listener.onError(new ServiceCommandError(404, "Application " + appInfo.getId() + " not installed", null));
                    } else {
                        synchronized (runningApps) {
                            runningApps.put(appInfo.getId(), params);
                        }
                        listener.onSuccess(new LaunchSession(appInfo.getId()));
                    }
                }
            });
        }

        @Override
        public void launchAppStore(final String appId, final AppLaunchListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!reachable) {
                        listener.onError(unreachable());
                    } else {
                        storeLaunches.add(appId);
                        listener.onSuccess(new LaunchSession("com.webos.app.discovery"));
                    }
                }
            });
        }

        @Override
        public void closeApp(final LaunchSession launchSession, final ResponseListener<Object> listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!reachable) {
                        listener.onError(unreachable());
                    } else {
                        synchronized (runningApps) {
                            runningApps.remove(launchSession.getAppId());
                        }
                        listener.onSuccess(launchSession);
                    }
                }
            });
        }
    }
}
