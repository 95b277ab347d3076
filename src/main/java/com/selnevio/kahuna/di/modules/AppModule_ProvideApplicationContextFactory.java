/*
 * Dagger factory that, on each get, takes an Application from its provider, passes it to the
 * module's provideApplicationContext and rejects a null result with a NullPointerException
 * carrying the message below. create wraps the same construction. The proxy calls the module
 * directly without the null check.
 */
package com.selnevio.kahuna.di.modules;

import android.app.Application;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds the Context binding: the application context of the Application from its provider.
 */
public final class AppModule_ProvideApplicationContextFactory implements Factory<Context> {
  private final AppModule module;

  private final Provider<Application> applicationProvider;

  public AppModule_ProvideApplicationContextFactory(AppModule module, Provider<Application> applicationProvider) {  
    // These asserts run only when Java assertions are enabled; otherwise a null argument is stored
    // and fails later, in get.
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public Context get() {  
    // The provider is asked on every call, so whether the same Application comes back depends on
    // how that provider is scoped.
    return Preconditions.checkNotNull(
        module.provideApplicationContext(applicationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(AppModule module, Provider<Application> applicationProvider) {  
    return new AppModule_ProvideApplicationContextFactory(module, applicationProvider);
  }

  /** Proxies {@link AppModule#provideApplicationContext(Application)}. */
  public static Context proxyProvideApplicationContext(AppModule instance, Application application) {  
    return instance.provideApplicationContext(application);
  }
}
