/*
 * Fills ContactListActivity's injected fields from two providers. injectMembers sets fields in
 * this order: the base activity's application field (through
 * EnforcePreconditionsActivity_MembersInjector), then contactManager, then applicationAccess. The
 * same ApplicationAccess provider serves both the base field and applicationAccess. The static
 * inject methods set one field each, for callers that inject fields separately.
 */
package com.selnevio.kahuna.contactlist;

import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.util.EnforcePreconditionsActivity_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ContactListActivity_MembersInjector implements MembersInjector<ContactListActivity> {
  /**
   * Feeds both the base class's application field and this activity's applicationAccess.
   */
  private final Provider<ApplicationAccess> applicationAndApplicationAccessProvider;

  private final Provider<ContactManager> contactManagerProvider;

  public ContactListActivity_MembersInjector(
      Provider<ApplicationAccess> applicationAndApplicationAccessProvider,
      Provider<ContactManager> contactManagerProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails on its first get().
    assert applicationAndApplicationAccessProvider != null;
    this.applicationAndApplicationAccessProvider = applicationAndApplicationAccessProvider;
    assert contactManagerProvider != null;
    this.contactManagerProvider = contactManagerProvider;
  }

  public static MembersInjector<ContactListActivity> create(
      Provider<ApplicationAccess> applicationAndApplicationAccessProvider,
      Provider<ContactManager> contactManagerProvider) {
    return new ContactListActivity_MembersInjector(
        applicationAndApplicationAccessProvider, contactManagerProvider);
  }

  @Override
  public void injectMembers(ContactListActivity instance) {
    // A null activity is rejected with NullPointerException before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class injection runs first, so the superclass field is set before this class's own
    // fields.
    EnforcePreconditionsActivity_MembersInjector.injectApplication(
        instance, applicationAndApplicationAccessProvider);
    instance.contactManager = contactManagerProvider.get();
    instance.applicationAccess = applicationAndApplicationAccessProvider.get();
  }

  public static void injectContactManager(
      ContactListActivity instance, Provider<ContactManager> contactManagerProvider) {
    instance.contactManager = contactManagerProvider.get();
  }

  public static void injectApplicationAccess(
      ContactListActivity instance, Provider<ApplicationAccess> applicationAccessProvider) {
    instance.applicationAccess = applicationAccessProvider.get();
  }
}
