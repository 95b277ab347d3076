/*
 * Dagger members injector that sets the package-private application field of an
 * EnforcePreconditionsActivity from a provider.
 */
package com.selnevio.kahuna.util;

import com.selnevio.kahuna.app.ApplicationAccess;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EnforcePreconditionsActivity_MembersInjector implements MembersInjector<EnforcePreconditionsActivity> {
  private final Provider<ApplicationAccess> applicationProvider;

  public EnforcePreconditionsActivity_MembersInjector(Provider<ApplicationAccess> applicationProvider) {
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  public static MembersInjector<EnforcePreconditionsActivity> create(Provider<ApplicationAccess> applicationProvider) {
    return new EnforcePreconditionsActivity_MembersInjector(applicationProvider);
  }

  @Override
  public void injectMembers(EnforcePreconditionsActivity instance) {
    // A null activity is rejected with NullPointerException before the provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is read on each injection, so whether instances share one ApplicationAccess
    // depends on its binding.
    instance.application = applicationProvider.get();
  }

  public static void injectApplication(EnforcePreconditionsActivity instance, Provider<ApplicationAccess> applicationProvider) {
    // Unlike injectMembers, this static form does not check the activity for null.
    instance.application = applicationProvider.get();
  }
}
