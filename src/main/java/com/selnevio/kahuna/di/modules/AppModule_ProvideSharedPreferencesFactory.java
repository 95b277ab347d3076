/*
 * Dagger factory that, on each get, obtains a Context from its provider and hands it to the
 * module's provideSharedPreferences. A null result throws a NullPointerException with the message
 * below. create builds the factory; the proxy calls the module directly, skipping the null check.
 */
package com.selnevio.kahuna.di.modules;

import android.content.Context;

import com.github.pwittchen.prefser.library.rx2.Prefser;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds the Prefser binding over the app's private preferences file.
 */
public final class AppModule_ProvideSharedPreferencesFactory implements Factory<Prefser> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideSharedPreferencesFactory(AppModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public Prefser get() {  
    // No caching here: each get asks the module again, so whether one Prefser is shared depends on
    // how the component scopes this factory.
    return Preconditions.checkNotNull(
        module.provideSharedPreferences(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Prefser> create(AppModule module, Provider<Context> contextProvider) {  
    return new AppModule_ProvideSharedPreferencesFactory(module, contextProvider);
  }

  /** Proxies {@link AppModule#provideSharedPreferences(Context)}. */
  public static Prefser proxyProvideSharedPreferences(AppModule instance, Context context) {  
    return instance.provideSharedPreferences(context);
  }
}
