/*
 * Builds an ApplicationAccess on request. It draws a Context, FirebaseDatabase, FirebaseAuth,
 * Prefser and PeerConnectionFactory from five providers and hands them to
 * AppModule.provideApplicationAccess. create wires the factory up, and the proxy method calls the
 * module directly with values the caller already has. A null from the module becomes a
 * NullPointerException.
 */
package com.selnevio.kahuna.di.modules;

import android.content.Context;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selnevio.kahuna.app.ApplicationAccess;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.webrtc.PeerConnectionFactory;

public final class AppModule_ProvideApplicationAccessFactory implements Factory<ApplicationAccess> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<FirebaseDatabase> firebaseDatabaseProvider;

  private final Provider<FirebaseAuth> authProvider;

  private final Provider<Prefser> prefserProvider;

  private final Provider<PeerConnectionFactory> factoryProvider;

  public AppModule_ProvideApplicationAccessFactory(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<FirebaseDatabase> firebaseDatabaseProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<Prefser> prefserProvider,
      Provider<PeerConnectionFactory> factoryProvider) {  
    // The asserts run only when JVM assertions are enabled; otherwise a null provider is stored
    // and fails at the first get().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert firebaseDatabaseProvider != null;
    this.firebaseDatabaseProvider = firebaseDatabaseProvider;
    assert authProvider != null;
    this.authProvider = authProvider;
    assert prefserProvider != null;
    this.prefserProvider = prefserProvider;
    assert factoryProvider != null;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public ApplicationAccess get() {  
    // The providers are asked in argument order: context, database, auth, preferences, then peer
    // connection factory. If one throws, the later providers are never asked and no
    // ApplicationAccess is built.
    return Preconditions.checkNotNull(
        module.provideApplicationAccess(
            contextProvider.get(),
            firebaseDatabaseProvider.get(),
            authProvider.get(),
            prefserProvider.get(),
            factoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ApplicationAccess> create(
      AppModule module,
      Provider<Context> contextProvider,
      Provider<FirebaseDatabase> firebaseDatabaseProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<Prefser> prefserProvider,
      Provider<PeerConnectionFactory> factoryProvider) {  
    // Only stores the providers; none of them is asked for a value until get().
    return new AppModule_ProvideApplicationAccessFactory(
        module,
        contextProvider,
        firebaseDatabaseProvider,
        authProvider,
        prefserProvider,
        factoryProvider);
  }

  /** Proxies {@link AppModule#provideApplicationAccess(Context, FirebaseDatabase, FirebaseAuth, Prefser, PeerConnectionFactory)}. */
  public static ApplicationAccess proxyProvideApplicationAccess(
      AppModule instance,
      Context context,
      FirebaseDatabase firebaseDatabase,
      FirebaseAuth firebaseAuth,
      Prefser prefser,
      PeerConnectionFactory factory) {  
    // Returns whatever the module gives for these exact arguments, with no providers involved and
    // no null check.
    return instance.provideApplicationAccess(
        context, firebaseDatabase, firebaseAuth, prefser, factory);
  }
}
