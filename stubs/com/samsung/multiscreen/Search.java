/* Stand-in for Samsung's multiscreen Search: while started it sees the TVs Service.addDevice put on the network and
 * tells its found/lost listeners (on the main looper) at start and when TVs are added or removed later. */
package com.samsung.multiscreen;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Search {
    static final List<Search> active = new CopyOnWriteArrayList<>();

    private final List<Service> found = new ArrayList<>();
    private OnServiceFoundListener onServiceFoundListener;
    private OnServiceLostListener onServiceLostListener;

    Search() {
    }

    public void setOnServiceFoundListener(OnServiceFoundListener listener) {
        onServiceFoundListener = listener;
    }

    public void setOnServiceLostListener(OnServiceLostListener listener) {
        onServiceLostListener = listener;
    }

    public boolean start() {
        if (!active.contains(this)) {
            active.add(this);
        }
        sync();
        return true;
    }

    public boolean stop() {
        active.remove(this);
        return true;
    }

    public List<Service> getServices() {
        synchronized (found) {
            return new ArrayList<>(found);
        }
    }

    // Brings the found TVs in line with the network and tells the listeners, on the main looper.
    void sync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!active.contains(Search.this)) {
                    return;
                }
                for (Service s : getServices()) {
                    if (!Service.network.contains(s)) {
                        synchronized (found) {
                            found.remove(s);
                        }
                        if (onServiceLostListener != null) {
                            onServiceLostListener.onLost(s);
                        }
                    }
                }
                for (Service s : Service.network) {
                    if (!getServices().contains(s)) {
                        synchronized (found) {
                            found.add(s);
                        }
                        if (onServiceFoundListener != null) {
                            onServiceFoundListener.onFound(s);
                        }
                    }
                }
            }
        });
    }

    public interface OnServiceFoundListener {
        void onFound(Service service);
    }

    public interface OnServiceLostListener {
        void onLost(Service service);
    }
}
