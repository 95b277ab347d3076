/*
 * Fills the application field of a CustomBroadcastReceiver from a Provider. The provider's get
 * runs on every injection, so the provider alone decides whether receivers share one instance.
 */
package com.selnevio.kahuna.app;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CustomBroadcastReceiver_MembersInjector implements MembersInjector<CustomBroadcastReceiver> {
  private final Provider<ApplicationAccess> applicationProvider;

  public CustomBroadcastReceiver_MembersInjector(Provider<ApplicationAccess> applicationProvider) {
    // The assert only runs when assertions are enabled; otherwise a null provider is stored and
    // fails later at get.
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public void injectMembers(CustomBroadcastReceiver instance) {
    // A null receiver is rejected before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.application = applicationProvider.get();
  }

  public static MembersInjector<CustomBroadcastReceiver> create(Provider<ApplicationAccess> applicationProvider) {
    return new CustomBroadcastReceiver_MembersInjector(applicationProvider);
  }

  /**
   * Unlike injectMembers, this static form does no null check on the instance.
   */
  public static void injectApplication(CustomBroadcastReceiver instance, Provider<ApplicationAccess> applicationProvider) {
    instance.application = applicationProvider.get();
  }
}
