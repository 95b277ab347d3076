package com.selnevio.kahuna.di.modules;

import com.selnevio.kahuna.SelnevioApplication;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Creates a ControllerModule, then runs its members injector on the new instance before returning
 * it.
 */
public final class ControllerModule_Factory implements Factory<ControllerModule> {
  private final MembersInjector<ControllerModule> controllerModuleMembersInjector;

  private final Provider<SelnevioApplication> appProvider;

  public ControllerModule_Factory(
      MembersInjector<ControllerModule> controllerModuleMembersInjector,
      Provider<SelnevioApplication> appProvider) {  
    assert controllerModuleMembersInjector != null;
    this.controllerModuleMembersInjector = controllerModuleMembersInjector;
    assert appProvider != null;
    this.appProvider = appProvider;
  }

  @Override
  public ControllerModule get() {  
    // Member injection happens after construction, so provideTVManager runs once here with an
    // injected ApplicationAccess and its result is not kept.
    return MembersInjectors.injectMembers(
        controllerModuleMembersInjector, new ControllerModule(appProvider.get()));
  }

  public static Factory<ControllerModule> create(
      MembersInjector<ControllerModule> controllerModuleMembersInjector,
      Provider<SelnevioApplication> appProvider) {  
    return new ControllerModule_Factory(controllerModuleMembersInjector, appProvider);
  }
}
