/* Stand-in for Samsung's multiscreen Service (a Samsung TV): TVs "on the network" are a static list a run or test fills
 * with Service.addDevice(name, uri, installedAppIds...) / removeDevice(service); each has installedApps, a reachable flag,
 * runningApps (app id -> last message published to it) and storeLaunches (app ids whose store page was opened). */
package com.samsung.multiscreen;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class Service {
    static final List<Service> network = new CopyOnWriteArrayList<>();

    public final Set<String> installedApps = new CopyOnWriteArraySet<>();
    public volatile boolean reachable = true;
    public final Map<String, Object> runningApps = new LinkedHashMap<>();
    public final List<String> storeLaunches = new CopyOnWriteArrayList<>();

    private final String name;
    private final String uri;

    public Service(String name, String uri, String... installedAppIds) {
        this.name = name;
        this.uri = uri;
        installedApps.addAll(Arrays.asList(installedAppIds));
    }

    /** Puts a TV on the network,. */
    public static Service addDevice(String name, String uri, String... installedAppIds) {
        Service service = new Service(name, uri, installedAppIds);
        network.add(service);
        for (Search search : Search.active) {
            search.sync();
        }
        return service;
    }

    public static void removeDevice(Service service) {
        network.remove(service);
        for (Search search : Search.active) {
            search.sync();
        }
    }

    public static Search search(Context context) {
        return new Search();
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    public Application createApplication(String id, String channelId) {
        return new Application(this, id, channelId);
    }

    @Override
    public String toString() {
        return name + " (" + uri + ")";
    }
}
