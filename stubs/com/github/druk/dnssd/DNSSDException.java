/* Stand-in for the DNS-SD exception. */
package com.github.druk.dnssd;

public class DNSSDException extends Exception {
    public DNSSDException(String message) {
        super(message);
    }
}
