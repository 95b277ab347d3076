/*
 * Discovers devices that advertise the launch service type over DNS-SD and keeps a live list of
 * their addresses and ports. start opens a browse. Each newly seen name is resolved to a host name
 * and port, and that host is then queried for IPv4 and IPv6 address records whose answers become
 * list entries. The list inside the BehaviorSubject is edited in place and re-emitted after each
 * change. Every resolve and query handle goes into lookups, so stop can cancel them along with the
 * browse.
 */
package com.selnevio.kahuna.tvConnect;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;

import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.QueryListener;
import com.github.druk.dnssd.ResolveListener;

import io.reactivex.subjects.BehaviorSubject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

import timber.log.Timber;

/**
 * Browses DNS-SD for launch services and publishes the resolved host and port pairs through
 * selnevioServices.
 */
public class SelnevioLaunchService {
  public static final String SERVICE_TYPE = "_selnevio-launch._tcp";
  /**
   * Created with an empty list so getValue never returns null inside the callbacks.
   */
  public BehaviorSubject<ArrayList<NsdServiceInfo>> selnevioServices;
  private DNSSD dnssd;
  private Context mContext;
  private DNSSDService browseService;
  /**
   * Handles of every resolve and address query started, kept only so stop can cancel them.
   */
  private ArrayList<DNSSDService> lookups = new ArrayList<>();

  public SelnevioLaunchService(Context context) {
    selnevioServices = BehaviorSubject.createDefault(new ArrayList<>());
    mContext = context;

    dnssd = new DNSSDBindable(mContext);
  }

  public void start() {
    try {
      browseService = dnssd.browse(SERVICE_TYPE, new BrowseListener() {
        @Override
        public void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {

          // A name is skipped only if an entry for it is already published, and entries appear
          // only after an address query answers.
          ArrayList<NsdServiceInfo> serviceList = selnevioServices.getValue();
          for (NsdServiceInfo service : serviceList) {
            if (service.getServiceName().equals(serviceName)) {
              // service already in list
              return;
            }
          }
          Timber.d("Selnevio launch service found on " + serviceName);
          startResolve(flags, ifIndex, serviceName, regType, domain);
        }


        @Override
        public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {

          Timber.d("Selnevio launch service lost on " + serviceName);
          // Removes every entry whose name matches (an IPv4 and an IPv6 answer give two). The list
          // is emitted even when nothing was removed.
          ArrayList<NsdServiceInfo> serviceList = selnevioServices.getValue();
          for (NsdServiceInfo service : new ArrayList<>(serviceList)) {
            if (service.getServiceName().equals(serviceName)) {
              serviceList.remove(service);
            }
          }
          selnevioServices.onNext(serviceList);

        }

        @Override
        public void operationFailed(DNSSDService service, int errorCode) {

          Timber.e("error: " + errorCode);
        }
      });
    } catch (DNSSDException e) {
      // A failed browse is only logged: no error reaches subscribers, and browseService keeps its
      // previous value.
      Timber.w("exception on discovery: %s - %s", e, e.getStackTrace());
    }

  }

  private void startResolve(int flags, int ifIndex, String serviceName, String regType, String domain) {
    try {
      lookups.add(dnssd.resolve(flags, ifIndex, serviceName, regType, domain, new ResolveListener() {
        @Override
        public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName,
                                    String hostName, int port, Map<String, String> txtRecord) {
          // The resolve gives a host name and port but no address, so address queries follow, and
          // the port is carried into each entry they create.
          startQueryRecords(flags, ifIndex, serviceName, regType, domain, hostName, port, txtRecord);
        }

        @Override
        public void operationFailed(DNSSDService service, int errorCode) {
          Timber.d("resolve operationFailed %s - %s", errorCode, service);
        }
      }));
    } catch (DNSSDException e) {
      Timber.w("exception resolving: %s - %s", e, e.getStackTrace());
    }

  }

  private void startQueryRecords (int flags, int ifIndex, String serviceName, String regType, String domain, String hostName, int port, Map<String, String> txtRecord) {
    try {
      QueryListener listener = new QueryListener() {

        @Override
        public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName,
                                  int rrtype, int rrclass, InetAddress address, int ttl) {

          // Each A or AAAA answer builds a separate entry, so a host with both address kinds
          // yields two entries under one name.
          NsdServiceInfo serviceInfo = new NsdServiceInfo();
          serviceInfo.setServiceName(serviceName);
          serviceInfo.setServiceType(SERVICE_TYPE);
          serviceInfo.setHost(address);
          serviceInfo.setPort(port);

          ArrayList<NsdServiceInfo> serviceList = selnevioServices.getValue();
          // Entries are matched by host address. The same address and port is ignored without an
          // emit, the same address with another port replaces the old entry, and anything else is
          // appended. Example: with host H on port 8000 listed, an answer for H on 8001 swaps the
          // entry and emits once.
          for (NsdServiceInfo service : serviceList) {
            if (service.getHost().equals(serviceInfo.getHost())) {
              if (service.getPort() == serviceInfo.getPort()) {
                // apparently this is a service we know already
                Timber.d("Existing selnevio service , skipped..." + serviceInfo);
                return;
              } else {
                // assume it's an updated version of an existing selnevio service
                // we overwrite the entry
                serviceList.remove(service);
                // Leaving the loop right after the removal keeps the for-each from advancing over
                // a modified list, which would throw ConcurrentModificationException.
                break;
              }
            }
          }

          Timber.d("New selnevio service added " + serviceInfo);
          serviceList.add(serviceInfo);
          selnevioServices.onNext(serviceList);

        }

        @Override
        public void operationFailed(DNSSDService service, int errorCode) {

          Timber.d("query operationFailed %s - %s", errorCode, service);
        }
      };

      // Record type 1 is A and 28 is AAAA, both in class 1 (IN). One listener serves both, so
      // their answers merge through queryAnswered.
      lookups.add(dnssd.queryRecord(0, ifIndex, hostName, 1, 1, listener));
      lookups.add(dnssd.queryRecord(0, ifIndex, hostName, 28, 1, listener));

    } catch (DNSSDException e) {
      Timber.w("exception parsing record: %s - %s", e, e.getStackTrace());
    }
  }


  /**
   * Stops the browse and the resolve and query operations it started.
   */
  public void stop() {
    // The null check lets stop run before start or twice, and clearing lookups keeps a later stop
    // from stopping the same handles again.
    if (browseService != null) {
      browseService.stop();
      browseService = null;
    }
    for (DNSSDService lookup : lookups) {
      lookup.stop();
    }
    lookups.clear();
  }
}
