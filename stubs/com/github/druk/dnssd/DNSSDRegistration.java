/* Stand-in for a DNS-SD registration handle; stop() withdraws the service (browsers see it lost). */
package com.github.druk.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
