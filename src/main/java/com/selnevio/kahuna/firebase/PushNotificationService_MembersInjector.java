/*
 * Sets the injected applicationAccess field of PushNotificationService from a Provider, taking a
 * new value from get() each time an instance is injected.
 */
package com.selnevio.kahuna.firebase;

import com.selnevio.kahuna.app.ApplicationAccess;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PushNotificationService_MembersInjector
    implements MembersInjector<PushNotificationService> {
  private final Provider<ApplicationAccess> applicationAccessProvider;

  public PushNotificationService_MembersInjector(
      Provider<ApplicationAccess> applicationAccessProvider) {
    // Only enforced when Java assertions are enabled at run time.
    assert applicationAccessProvider != null;
    this.applicationAccessProvider = applicationAccessProvider;
  }

  public static MembersInjector<PushNotificationService> create(
      Provider<ApplicationAccess> applicationAccessProvider) {
    return new PushNotificationService_MembersInjector(applicationAccessProvider);
  }

  @Override
  public void injectMembers(PushNotificationService instance) {
    // Rejects a null target with a NullPointerException; the static injectApplicationAccess skips
    // this check.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.applicationAccess = applicationAccessProvider.get();
  }

  public static void injectApplicationAccess(
      PushNotificationService instance, Provider<ApplicationAccess> applicationAccessProvider) {
    instance.applicationAccess = applicationAccessProvider.get();
  }
}
