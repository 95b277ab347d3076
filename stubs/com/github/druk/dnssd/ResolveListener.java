/* Stand-in for the DNS-SD resolve listener. */
package com.github.druk.dnssd;

import java.util.Map;

public interface ResolveListener extends BaseListener {
    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port,
                         Map<String, String> txtRecord);
}
