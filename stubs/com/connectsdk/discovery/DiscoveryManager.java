/* Stand-in for the Connect SDK DiscoveryManager (LG TVs): the TVs "on the network" are a static list a run or test
 * fills with DiscoveryManager.addDevice(device) / removeDevice(device); while started, listeners hear of them on the main looper. */
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {
    private static final List<ConnectableDevice> network = new CopyOnWriteArrayList<>();
    private static DiscoveryManager instance;

    private final Map<String, ConnectableDevice> found = new LinkedHashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean started;

    /**
     * The context is ignored in this stub; Connect SDK uses it to set up discovery.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call DiscoveryManager.init(Context) first");
        }
        return instance;
    }

    /** Puts a TV on the network. */
    public static ConnectableDevice addDevice(ConnectableDevice device) {
        network.add(device);
        syncInstance();
        return device;
    }

    /** Takes a TV off the network. */
    public static void removeDevice(ConnectableDevice device) {
        network.remove(device);
        syncInstance();
    }

    private static synchronized void syncInstance() {
        if (instance != null) {
            instance.sync();
        }
    }

    public void addListener(DiscoveryManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        sync();
    }

    public void stop() {
        started = false;
    }

    public Map<String, ConnectableDevice> getAllDevices() {
        return new LinkedHashMap<>(found);
    }

    // Brings the found devices in line with the network and tells the listeners, on the main looper.
    private void sync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (ConnectableDevice device : new ArrayList<>(found.values())) {
                    if (!network.contains(device)) {
                        found.remove(device.getIpAddress());
                        for (DiscoveryManagerListener l : listeners) {
                            l.onDeviceRemoved(DiscoveryManager.this, device);
                        }
                    }
                }
                for (ConnectableDevice device : network) {
                    if (found.get(device.getIpAddress()) != device) {
                        found.put(device.getIpAddress(), device);
                        for (DiscoveryManagerListener l : listeners) {
                            l.onDeviceAdded(DiscoveryManager.this, device);
                        }
                    }
                }
            }
        });
    }
}
