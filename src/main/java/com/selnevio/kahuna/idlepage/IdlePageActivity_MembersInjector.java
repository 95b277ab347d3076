/*
 * Fills IdlePageActivity's injected fields through Dagger's MembersInjector contract. It keeps one
 * provider per dependency. injectMembers first fills the base class's application field, then sets
 * the activity's four fields, each from a separate get() call. The ApplicationAccess provider
 * serves both the base-class injection and the app field. The static inject methods each set one
 * field from a provider passed in.
 */
package com.selnevio.kahuna.idlepage;

import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.contactlist.ContactManager;
import com.selnevio.kahuna.tvConnect.TVManager;
import com.selnevio.kahuna.util.EnforcePreconditionsActivity_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.webrtc.PeerConnectionFactory;

public final class IdlePageActivity_MembersInjector implements MembersInjector<IdlePageActivity> {
  private final Provider<ApplicationAccess> appAndApplicationProvider;

  private final Provider<ContactManager> contactManagerProvider;

  private final Provider<TVManager> tvManagerProvider;

  private final Provider<PeerConnectionFactory> factoryProvider;

  public IdlePageActivity_MembersInjector(
      Provider<ApplicationAccess> appAndApplicationProvider,
      Provider<ContactManager> contactManagerProvider,
      Provider<TVManager> tvManagerProvider,
      Provider<PeerConnectionFactory> factoryProvider) {
    // These checks run only with assertions enabled. Otherwise a null provider is stored and fails
    // on its first get().
    assert appAndApplicationProvider != null;
    this.appAndApplicationProvider = appAndApplicationProvider;
    assert contactManagerProvider != null;
    this.contactManagerProvider = contactManagerProvider;
    assert tvManagerProvider != null;
    this.tvManagerProvider = tvManagerProvider;
    assert factoryProvider != null;
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<IdlePageActivity> create(
      Provider<ApplicationAccess> appAndApplicationProvider,
      Provider<ContactManager> contactManagerProvider,
      Provider<TVManager> tvManagerProvider,
      Provider<PeerConnectionFactory> factoryProvider) {
    return new IdlePageActivity_MembersInjector(
        appAndApplicationProvider, contactManagerProvider, tvManagerProvider, factoryProvider);
  }

  @Override
  public void injectMembers(IdlePageActivity instance) {
    // A null instance is rejected before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The base class is injected before the subclass fields. Whether both get() calls on the
    // shared provider return the same object depends on how that binding is scoped.
    EnforcePreconditionsActivity_MembersInjector.injectApplication(
        instance, appAndApplicationProvider);
    instance.contactManager = contactManagerProvider.get();
    instance.app = appAndApplicationProvider.get();
    instance.tvManager = tvManagerProvider.get();
    instance.factory = factoryProvider.get();
  }

  /**
   * Static setters that inject one field each, from the provider given, without the null check
   * done by injectMembers.
   */
  public static void injectContactManager(
      IdlePageActivity instance, Provider<ContactManager> contactManagerProvider) {
    instance.contactManager = contactManagerProvider.get();
  }

  public static void injectApp(
      IdlePageActivity instance, Provider<ApplicationAccess> appProvider) {
    instance.app = appProvider.get();
  }

  public static void injectTvManager(
      IdlePageActivity instance, Provider<TVManager> tvManagerProvider) {
    instance.tvManager = tvManagerProvider.get();
  }

  public static void injectFactory(
      IdlePageActivity instance, Provider<PeerConnectionFactory> factoryProvider) {
    instance.factory = factoryProvider.get();
  }
}
