/*
 * Supplies a PeerConnectionFactory on request: it takes the Application from its provider, passes
 * it to AppModule.peerConnectionFactory, and rejects a null result.
 */
package com.selnevio.kahuna.di.modules;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.webrtc.PeerConnectionFactory;

public final class AppModule_PeerConnectionFactoryFactory implements Factory<PeerConnectionFactory> {
  private final AppModule module;

  private final Provider<Application> applicationProvider;

  public AppModule_PeerConnectionFactoryFactory(AppModule module, Provider<Application> applicationProvider) {  
    // The asserts run only when JVM assertions are enabled; otherwise a null argument is stored
    // and fails at the first get().
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public PeerConnectionFactory get() {  
    // Each get() runs the module method again, so every call repeats the WebRTC global setup and
    // builds a new factory; a failed setup surfaces here as the module's RuntimeException.
    return Preconditions.checkNotNull(
        module.peerConnectionFactory(applicationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PeerConnectionFactory> create(AppModule module, Provider<Application> applicationProvider) {  
    return new AppModule_PeerConnectionFactoryFactory(module, applicationProvider);
  }

  /** Proxies {@link AppModule#peerConnectionFactory(Application)}. */
  public static PeerConnectionFactory proxyPeerConnectionFactory(AppModule instance, Application application) {  
    return instance.peerConnectionFactory(application);
  }
}
