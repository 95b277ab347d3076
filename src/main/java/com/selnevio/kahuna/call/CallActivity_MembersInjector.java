/*
 * Fills the injected fields of a CallActivity from four providers. injectMembers first runs the
 * parent activity's application injection with the application-access provider. It then sets the
 * TV manager, application access, audio manager and peer connection factory, calling get once for
 * each field. The constructor and create take the providers in the same order, which differs from
 * the order the fields are declared in. The static inject methods each set a single field from a
 * given provider, for callers that inject one member at a time.
 */
package com.selnevio.kahuna.call;

import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.tvConnect.TVManager;
import com.selnevio.kahuna.util.EnforcePreconditionsActivity_MembersInjector;
import com.selnevio.kahuna.webrtc.AppRTCAudioManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.webrtc.PeerConnectionFactory;

public final class CallActivity_MembersInjector implements MembersInjector<CallActivity> {
  private final Provider<TVManager> tvManagerProvider;
  private final Provider<ApplicationAccess> applicationAndApplicationAccessProvider;
  private final Provider<AppRTCAudioManager> audioManagerProvider;
  private final Provider<PeerConnectionFactory> factoryProvider;

  /**
   * The asserts check for null providers only when Java assertions are enabled. Without them, a
   * null provider is stored and fails later at get.
   */
  public CallActivity_MembersInjector(
      Provider<ApplicationAccess> applicationAndApplicationAccessProvider,
      Provider<TVManager> tvManagerProvider,
      Provider<AppRTCAudioManager> audioManagerProvider,
      Provider<PeerConnectionFactory> factoryProvider) {
    assert applicationAndApplicationAccessProvider != null;
    this.applicationAndApplicationAccessProvider = applicationAndApplicationAccessProvider;
    assert tvManagerProvider != null;
    this.tvManagerProvider = tvManagerProvider;
    assert audioManagerProvider != null;
    this.audioManagerProvider = audioManagerProvider;
    assert factoryProvider != null;
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<CallActivity> create(
      Provider<ApplicationAccess> applicationAndApplicationAccessProvider,
      Provider<TVManager> tvManagerProvider,
      Provider<AppRTCAudioManager> audioManagerProvider,
      Provider<PeerConnectionFactory> factoryProvider) {
    return new CallActivity_MembersInjector(applicationAndApplicationAccessProvider, tvManagerProvider, audioManagerProvider, factoryProvider);
  }

  @Override
  public void injectMembers(CallActivity instance) {
    // A null activity is rejected up front with this message, before any field is written.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The same provider feeds both the parent's application field here and applicationAccess
    // below, with a separate get for each. Both fields hold the same object only if the provider
    // returns the same instance each time.
    EnforcePreconditionsActivity_MembersInjector.injectApplication(instance, applicationAndApplicationAccessProvider);
    instance.tvManager = tvManagerProvider.get();
    instance.applicationAccess = applicationAndApplicationAccessProvider.get();
    instance.audioManager = audioManagerProvider.get();
    instance.factory = factoryProvider.get();
  }

  public static void injectTvManager(CallActivity instance, Provider<TVManager> tvManagerProvider) {
    instance.tvManager = tvManagerProvider.get();
  }

  public static void injectApplicationAccess(CallActivity instance, Provider<ApplicationAccess> applicationAccessProvider) {
    instance.applicationAccess = applicationAccessProvider.get();
  }

  public static void injectAudioManager(CallActivity instance, Provider<AppRTCAudioManager> audioManagerProvider) {
    instance.audioManager = audioManagerProvider.get();
  }

  public static void injectFactory(CallActivity instance, Provider<PeerConnectionFactory> factoryProvider) {
    instance.factory = factoryProvider.get();
  }
}
