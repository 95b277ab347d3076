/*
 * Builds a ControllerModule on request by passing the SelnevioApplication from its provider to the
 * module's @Inject constructor.
 */
package com.selnevio.kahuna.di.modules;

import com.selnevio.kahuna.SelnevioApplication;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates a ControllerModule from the application its provider hands out.
 */
public final class ControllerModule_Factory implements Factory<ControllerModule> {
  private final Provider<SelnevioApplication> appProvider;

  public ControllerModule_Factory(Provider<SelnevioApplication> appProvider) {  
    assert appProvider != null;
    this.appProvider = appProvider;
  }

  @Override
  public ControllerModule get() {  
    // Makes a new module on every get(), and each one reads the application context at that
    // moment; nothing is cached here.
    return new ControllerModule(appProvider.get());
  }

  public static Factory<ControllerModule> create(Provider<SelnevioApplication> appProvider) {  
    return new ControllerModule_Factory(appProvider);
  }
}
