/* Stand-in for the DNS-SD base listener. */
package com.github.druk.dnssd;

public interface BaseListener {
    void operationFailed(DNSSDService service, int errorCode);
}
