/*
 * Supplies a TVManager on request by taking an ApplicationAccess from its provider and handing it
 * to the ControllerModule this factory was created with, which adds its stored application
 * context; a null result is rejected.
 */
package com.selnevio.kahuna.di.modules;

import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.tvConnect.TVManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ControllerModule_ProvideTVManagerFactory implements Factory<TVManager> {
  private final ControllerModule module;

  private final Provider<ApplicationAccess> applicationAccessProvider;

  public ControllerModule_ProvideTVManagerFactory(
      ControllerModule module, Provider<ApplicationAccess> applicationAccessProvider) {  
    // The asserts run only when JVM assertions are enabled; otherwise a null argument is stored
    // and fails at the first get().
    assert module != null;
    this.module = module;
    assert applicationAccessProvider != null;
    this.applicationAccessProvider = applicationAccessProvider;
  }

  @Override
  public TVManager get() {  
    // The module is fixed when this factory is constructed, while ApplicationAccess is fetched
    // again on each get(), so every TVManager built here shares the module's context.
    return Preconditions.checkNotNull(
        module.provideTVManager(applicationAccessProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TVManager> create(
      ControllerModule module, Provider<ApplicationAccess> applicationAccessProvider) {  
    return new ControllerModule_ProvideTVManagerFactory(module, applicationAccessProvider);
  }

  /** Proxies {@link ControllerModule#provideTVManager(ApplicationAccess)}. */
  public static TVManager proxyProvideTVManager(
      ControllerModule instance, ApplicationAccess applicationAccess) {  
    // Calls the given module directly, with no provider and no null check.
    return instance.provideTVManager(applicationAccess);
  }
}
