/* Stand-in for the DNS-SD register listener. */
package com.github.druk.dnssd;

public interface RegisterListener extends BaseListener {
    void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);
}
