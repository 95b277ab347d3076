/*
 * Supplies an AppRTCAudioManager on request: it takes the Application from its provider, passes it
 * to AppModule.appRTCAudioManager, and rejects a null result.
 */
package com.selnevio.kahuna.di.modules;

import android.app.Application;

import com.selnevio.kahuna.webrtc.AppRTCAudioManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_AppRTCAudioManagerFactory implements Factory<AppRTCAudioManager> {
  private final AppModule module;

  private final Provider<Application> applicationProvider;

  public AppModule_AppRTCAudioManagerFactory(AppModule module, Provider<Application> applicationProvider) {  
    // These asserts run only when JVM assertions are enabled; otherwise a null argument is stored
    // and fails at the first get().
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public AppRTCAudioManager get() {  
    // Calls the module again on every get(), so this factory keeps no instance of its own; a null
    // return throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.appRTCAudioManager(applicationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppRTCAudioManager> create(AppModule module, Provider<Application> applicationProvider) {  
    return new AppModule_AppRTCAudioManagerFactory(module, applicationProvider);
  }

  /** Proxies {@link AppModule#appRTCAudioManager(Application)}. */
  public static AppRTCAudioManager proxyAppRTCAudioManager(AppModule instance, Application application) {  
    return instance.appRTCAudioManager(application);
  }
}
