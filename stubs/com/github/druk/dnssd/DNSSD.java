/* Stand-in for the DNS-SD (Bonjour) binding: one in-process registry shared by every DNSSD object. Registered services
 * live on this machine: resolve gives host "localhost.local.", and its A record answers 127.0.0.1. Callbacks on the main looper. */
package com.github.druk.dnssd;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the mDNS daemon, nothing here renames a duplicate service name: two registrations with
 * the same name and type are both kept, and resolve reports the one registered last.
 */
public abstract class DNSSD {
    static final String DOMAIN = "local.";
    static final String HOST = "localhost.local.";

    private static final List<Registration> registrations = new ArrayList<>();
    private static final List<Browser> browsers = new ArrayList<>();

    public DNSSDRegistration register(String serviceName, final String regType, int port, final RegisterListener listener)
            throws DNSSDException {
        final String name = serviceName == null || serviceName.isEmpty() ? "Android" : serviceName;
        final Registration reg = new Registration(name, regType, port);
        final List<Browser> interested;
        synchronized (DNSSD.class) {
            registrations.add(reg);
            interested = browsersOf(regType);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.serviceRegistered(reg, 0, name, regType, DOMAIN);
                for (Browser b : interested) {
                    b.report(true, reg);
                }
            }
        });
        return reg;
    }

    public DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
        final Browser browser = new Browser(regType, listener);
        final List<Registration> existing = new ArrayList<>();
        synchronized (DNSSD.class) {
            browsers.add(browser);
            for (Registration r : registrations) {
                if (sameType(r.type, regType)) {
                    existing.add(r);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (Registration r : existing) {
                    browser.report(true, r);
                }
            }
        });
        return browser;
    }

    public DNSSDService resolve(int flags, final int ifIndex, final String serviceName, final String regType, String domain,
                                final ResolveListener listener) throws DNSSDException {
        final DNSSDService op = new Once();
        post(new Runnable() {
            @Override
            public void run() {
                Registration found = null;
                synchronized (DNSSD.class) {
                    for (Registration r : registrations) {
                        if (r.name.equals(serviceName) && sameType(r.type, regType)) {
                            found = r;
                        }
                    }
                }
                if (found == null) {
                    listener.operationFailed(op, -65538); // kDNSServiceErr_NoSuchName
                } else {
                    // The TXT map is always empty here, unlike a real resolve, which returns the
                    // service's TXT record.
                    listener.serviceResolved(op, 0, ifIndex, found.name + "." + trim(found.type) + "." + DOMAIN, HOST,
                            found.port, Collections.<String, String>emptyMap());
                }
            }
        });
        return op;
    }

    /** Only the A record (rrtype 1, class IN) of the local host is answered; other queries stay unanswered. */
    public DNSSDService queryRecord(int flags, final int ifIndex, final String fullName, final int rrtype, final int rrclass,
                                    final QueryListener listener) throws DNSSDException {
        final DNSSDService op = new Once();
        if (rrtype == 1 && rrclass == 1 && trim(HOST).equalsIgnoreCase(trim(fullName))) {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        InetAddress address = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
                        listener.queryAnswered(op, 0, ifIndex, fullName, rrtype, rrclass, address, 120);
                    } catch (UnknownHostException e) {
                        listener.operationFailed(op, -65537);
                    }
                }
            });
        }
        return op;
    }

    private static List<Browser> browsersOf(String regType) {
        List<Browser> result = new ArrayList<>();
        for (Browser b : browsers) {
            if (sameType(b.type, regType)) {
                result.add(b);
            }
        }
        return result;
    }

    private static boolean sameType(String a, String b) {
        return trim(a).equalsIgnoreCase(trim(b));
    }

    private static String trim(String s) {
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * stop() has an empty body here, so a resolve or query already posted still calls its listener
     * after stop(), whereas the library's stop() ends the operation.
     */
    private static class Once implements DNSSDService {
        @Override
        public void stop() {
        }
    }

    private static class Registration implements DNSSDRegistration {
        final String name;
        final String type;
        final int port;

        Registration(String name, String type, int port) {
            this.name = name;
            this.type = type;
            this.port = port;
        }

        @Override
        public void stop() {
            final List<Browser> interested;
            synchronized (DNSSD.class) {
                if (!registrations.remove(this)) {
                    return;
                }
                interested = browsersOf(type);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    for (Browser b : interested) {
                        b.report(false, Registration.this);
                    }
                }
            });
        }
    }

    private static class Browser implements DNSSDService {
        final String type;
        final BrowseListener listener;

        Browser(String type, BrowseListener listener) {
            this.type = type;
            this.listener = listener;
        }

        void report(boolean found, Registration r) {
            synchronized (DNSSD.class) {
                if (!browsers.contains(this)) {
                    return;
                }
            }
            if (found) {
                listener.serviceFound(this, 2, 0, r.name, trim(r.type) + ".", DOMAIN);
            } else {
                listener.serviceLost(this, 0, 0, r.name, trim(r.type) + ".", DOMAIN);
            }
        }

        @Override
        public void stop() {
            synchronized (DNSSD.class) {
                browsers.remove(this);
            }
        }
    }
}
