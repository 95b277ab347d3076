/*
 * Dagger members injector that fills IncomingCallActivity's application field from a Provider.
 * injectMembers rejects a null activity with a NullPointerException, while the static
 * injectApplication sets the field directly without that check.
 */
package com.selnevio.kahuna;

import com.selnevio.kahuna.app.ApplicationAccess;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IncomingCallActivity_MembersInjector implements MembersInjector<IncomingCallActivity> {
  private final Provider<ApplicationAccess> applicationProvider;

  public IncomingCallActivity_MembersInjector(Provider<ApplicationAccess> applicationProvider) {  
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  public static MembersInjector<IncomingCallActivity> create(Provider<ApplicationAccess> applicationProvider) {  
      return new IncomingCallActivity_MembersInjector(applicationProvider);
  }

  @Override
  public void injectMembers(IncomingCallActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked for a value on every injection.
    instance.application = applicationProvider.get();
  }
  
  public static void injectApplication(IncomingCallActivity instance, Provider<ApplicationAccess> applicationProvider) {
   instance.application = applicationProvider.get();
  }
}
