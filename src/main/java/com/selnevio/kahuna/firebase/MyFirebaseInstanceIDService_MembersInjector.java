/*
 * Sets the injected applicationAccess field of MyFirebaseInstanceIDService from a Provider,
 * calling get() on each injection so the provider's scoping decides whether instances are shared.
 */
package com.selnevio.kahuna.firebase;

import com.selnevio.kahuna.app.ApplicationAccess;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MyFirebaseInstanceIDService_MembersInjector
    implements MembersInjector<MyFirebaseInstanceIDService> {
  private final Provider<ApplicationAccess> applicationAccessProvider;

  public MyFirebaseInstanceIDService_MembersInjector(
      Provider<ApplicationAccess> applicationAccessProvider) {
    // Checked only when Java assertions are enabled at run time.
    assert applicationAccessProvider != null;
    this.applicationAccessProvider = applicationAccessProvider;
  }

  public static MembersInjector<MyFirebaseInstanceIDService> create(
      Provider<ApplicationAccess> applicationAccessProvider) {
    return new MyFirebaseInstanceIDService_MembersInjector(applicationAccessProvider);
  }

  @Override
  public void injectMembers(MyFirebaseInstanceIDService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.applicationAccess = applicationAccessProvider.get();
  }

  /**
   * Static variant for setting the field directly; unlike injectMembers, it does not check the
   * instance for null.
   */
  public static void injectApplicationAccess(
      MyFirebaseInstanceIDService instance, Provider<ApplicationAccess> applicationAccessProvider) {
    instance.applicationAccess = applicationAccessProvider.get();
  }
}
