package com.selnevio.kahuna.di.modules;

import com.selnevio.kahuna.app.ApplicationAccess;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ControllerModule_MembersInjector implements MembersInjector<ControllerModule> {
  private final Provider<ApplicationAccess> applicationAccessProvider;

  public ControllerModule_MembersInjector(Provider<ApplicationAccess> applicationAccessProvider) {  
    assert applicationAccessProvider != null;
    this.applicationAccessProvider = applicationAccessProvider;
  }

  public static MembersInjector<ControllerModule> create(
      Provider<ApplicationAccess> applicationAccessProvider) {  
    return new ControllerModule_MembersInjector(applicationAccessProvider);
  }

  @Override
  public void injectMembers(ControllerModule instance) {  
    // A null module is rejected explicitly so the caller gets this message instead of a bare
    // dereference.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Resolving ApplicationAccess here may construct it and its whole dependency chain as a side
    // effect.
    instance.provideTVManager(applicationAccessProvider.get());
  }

  public static void injectProvideTVManager(
      ControllerModule instance, Provider<ApplicationAccess> applicationAccessProvider) {  
    instance.provideTVManager(applicationAccessProvider.get());
  }
}
