/* Stand-in for Samsung's multiscreen Application (a TV app): connect launches it if installed on the Service's TV,
 * else reports error 404 as the real one does; publish, disconnect and install (store page). Callbacks on the main looper. */
package com.samsung.multiscreen;

import android.os.Handler;
import android.os.Looper;

public class Application extends Channel {
    private final Service service;
    private final String id;
    private final String channelId;
    private Client client;

    Application(Service service, String id, String channelId) {
        this.service = service;
        this.id = id;
        this.channelId = channelId;
    }

    public void connect(final Result<Client> result) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!service.reachable) {
                    result.onError(unreachable());
                } else if (!service.installedApps.contains(id)) {
                    result.onError(new Error(404, "error", "Not Found: application " + id));
                } else {
                    synchronized (service.runningApps) {
                        service.runningApps.put(id, null);
                    }
                    client = new Client(channelId);
                    if (onConnectListener != null) {
                        onConnectListener.onConnect(client);
                    }
                    result.onSuccess(client);
                }
            }
        });
    }

    /**
     * Event and target are ignored and nothing is sent to a TV; the stub only keeps the latest
     * data per app id once connected, whereas the real publish delivers the message to the
     * channel's clients.
     */
    public void publish(String event, Object data, String target) {
        if (client != null) {
            synchronized (service.runningApps) {
                service.runningApps.put(id, data);
            }
        }
    }

    public void disconnect(final boolean stopOnDisconnect, final Result<Client> result) {
        post(new Runnable() {
            @Override
            public void run() {
                Client old = client;
                client = null;
                if (stopOnDisconnect) {
                    synchronized (service.runningApps) {
                        service.runningApps.remove(id);
                    }
                }
                result.onSuccess(old);
            }
        });
    }

    public void install(final Result<Boolean> result) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!service.reachable) {
                    result.onError(unreachable());
                } else {
                    service.storeLaunches.add(id);
                    result.onSuccess(true);
                }
            }
        });
    }

    @Override
    public String toString() {
        return id + " on " + service;
    }

    private Error unreachable() {
        return new Error(-1, "error", "TV " + service + " is not reachable");
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
