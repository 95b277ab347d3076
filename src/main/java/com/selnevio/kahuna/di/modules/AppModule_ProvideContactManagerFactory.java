/*
 * Builds a ContactManager on request from a Context, an ApplicationAccess and a Prefser drawn from
 * three providers. It passes them to AppModule.provideContactManager and rejects a null result.
 * The proxy method makes the same module call with values already in hand, without providers or
 * the null check.
 */
package com.selnevio.kahuna.di.modules;

import android.content.Context;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.contactlist.ContactManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideContactManagerFactory implements Factory<ContactManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<ApplicationAccess> applicationAccessProvider;

  private final Provider<Prefser> prefserProvider;

  public AppModule_ProvideContactManagerFactory(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<ApplicationAccess> applicationAccessProvider,
      Provider<Prefser> prefserProvider) {  
    // The asserts run only when JVM assertions are enabled; otherwise a null provider is stored
    // and fails at the first get().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert applicationAccessProvider != null;
    this.applicationAccessProvider = applicationAccessProvider;
    assert prefserProvider != null;
    this.prefserProvider = prefserProvider;
  }

  @Override
  public ContactManager get() {  
    // The providers are asked in the order context, ApplicationAccess, preferences on every get().
    // Nothing is cached here, so two get() calls make two module calls.
    return Preconditions.checkNotNull(
        module.provideContactManager(
            contextProvider.get(), applicationAccessProvider.get(), prefserProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ContactManager> create(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<ApplicationAccess> applicationAccessProvider,
      Provider<Prefser> prefserProvider) {  
    // Stores the module and providers only; nothing is built until get().
    return new AppModule_ProvideContactManagerFactory(
        module, contextProvider, applicationAccessProvider, prefserProvider);
  }

  /** Proxies {@link AppModule#provideContactManager(Context, ApplicationAccess, Prefser)}. */
  public static ContactManager proxyProvideContactManager(
      AppModule instance,
      Context context,
      ApplicationAccess applicationAccess,
      Prefser prefser) {  
    return instance.provideContactManager(context, applicationAccess, prefser);
  }
}
