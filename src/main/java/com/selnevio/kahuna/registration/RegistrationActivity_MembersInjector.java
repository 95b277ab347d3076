/*
 * Dagger members injector for RegistrationActivity. It holds one Provider per injected field, and
 * injectMembers pulls a value from each and writes it straight into the activity's package-visible
 * fields. The static inject methods set one field each.
 */
package com.selnevio.kahuna.registration;

import com.selnevio.kahuna.app.ApplicationAccess;

import dagger.MembersInjector;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import javax.inject.Provider;

/**
 * Sets the two injected fields of RegistrationActivity; its base classes have no injected fields.
 */
public final class RegistrationActivity_MembersInjector implements MembersInjector<RegistrationActivity> {
  private final Provider<ApplicationAccess> applicationAccessProvider;

  private final Provider<PhoneNumberUtil> phoneNumberUtilProvider;

  public RegistrationActivity_MembersInjector(
      Provider<ApplicationAccess> applicationAccessProvider,
      Provider<PhoneNumberUtil> phoneNumberUtilProvider) {
    // These assertions run only when assertions are enabled; otherwise a null provider is stored
    // and fails later on get().
    assert applicationAccessProvider != null;
    this.applicationAccessProvider = applicationAccessProvider;
    assert phoneNumberUtilProvider != null;
    this.phoneNumberUtilProvider = phoneNumberUtilProvider;
  }

  public static MembersInjector<RegistrationActivity> create(
      Provider<ApplicationAccess> applicationAccessProvider,
      Provider<PhoneNumberUtil> phoneNumberUtilProvider) {
    return new RegistrationActivity_MembersInjector(
        applicationAccessProvider, phoneNumberUtilProvider);
  }

  @Override
  public void injectMembers(RegistrationActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() is called on every injection, so whether the same instance comes back depends on the
    // provider.
    instance.applicationAccess = applicationAccessProvider.get();
    instance.phoneNumberUtil = phoneNumberUtilProvider.get();
  }

  /**
   * Unlike injectMembers, this does not check instance for null.
   */
  public static void injectApplicationAccess(
      RegistrationActivity instance, Provider<ApplicationAccess> applicationAccessProvider) {
    instance.applicationAccess = applicationAccessProvider.get();
  }

  public static void injectPhoneNumberUtil(
      RegistrationActivity instance, Provider<PhoneNumberUtil> phoneNumberUtilProvider) {
    instance.phoneNumberUtil = phoneNumberUtilProvider.get();
  }
}
