/* Stand-in for a DNS-SD operation handle (browse, resolve, query or registration). */
package com.github.druk.dnssd;

public interface DNSSDService {
    void stop();
}
