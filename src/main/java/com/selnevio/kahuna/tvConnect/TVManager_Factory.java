/*
 * Dagger factory that builds a TVManager from an application context and an ApplicationAccess
 * supplied by providers.
 */
package com.selnevio.kahuna.tvConnect;

import android.content.Context;

import com.selnevio.kahuna.app.ApplicationAccess;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TVManager_Factory implements Factory<TVManager> {
  private final Provider<Context> appContextProvider;
  private final Provider<ApplicationAccess> applicationAccessProvider;

  public TVManager_Factory(
      Provider<Context> appContextProvider,
      Provider<ApplicationAccess> applicationAccessProvider) {
    // These asserts only run when the JVM has assertions enabled; otherwise a null provider fails
    // later, in get.
    assert appContextProvider != null;
    this.appContextProvider = appContextProvider;
    assert applicationAccessProvider != null;
    this.applicationAccessProvider = applicationAccessProvider;
  }

  @Override
  public TVManager get() {
    // Each call reads both providers anew and returns a new TVManager; nothing is cached here.
    return new TVManager(appContextProvider.get(), applicationAccessProvider.get());
  }

  public static Factory<TVManager> create(
      Provider<Context> appContextProvider,
      Provider<ApplicationAccess> applicationAccessProvider) {
    return new TVManager_Factory(appContextProvider, applicationAccessProvider);
  }
}
