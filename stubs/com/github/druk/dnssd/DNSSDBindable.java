/* Stand-in for the DNS-SD binding that uses the system daemon; here the in-process registry of DNSSD. */
package com.github.druk.dnssd;

import android.content.Context;

public class DNSSDBindable extends DNSSD {
    public DNSSDBindable(Context context) {
    }
}
