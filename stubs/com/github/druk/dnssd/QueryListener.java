/* Stand-in for the DNS-SD record query listener (answers carry the address). */
package com.github.druk.dnssd;

import java.net.InetAddress;

public interface QueryListener extends BaseListener {
    void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass,
                       InetAddress address, int ttl);
}
