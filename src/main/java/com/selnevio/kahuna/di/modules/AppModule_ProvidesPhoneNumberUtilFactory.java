/*
 * Supplies a PhoneNumberUtil on request by passing the Context from its provider to
 * AppModule.providesPhoneNumberUtil, which creates a new instance from that context each time; a
 * null result is rejected.
 */
package com.selnevio.kahuna.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import javax.inject.Provider;

public final class AppModule_ProvidesPhoneNumberUtilFactory implements Factory<PhoneNumberUtil> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvidesPhoneNumberUtilFactory(AppModule module, Provider<Context> contextProvider) {  
    // The asserts run only when JVM assertions are enabled; otherwise a null argument is stored
    // and fails at the first get().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public PhoneNumberUtil get() {  
    // Preconditions.checkNotNull throws NullPointerException with the message below if the module
    // returns null; otherwise the value passes through unchanged.
    return Preconditions.checkNotNull(
        module.providesPhoneNumberUtil(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PhoneNumberUtil> create(AppModule module, Provider<Context> contextProvider) {  
    return new AppModule_ProvidesPhoneNumberUtilFactory(module, contextProvider);
  }

  /** Proxies {@link AppModule#providesPhoneNumberUtil(Context)}. */
  public static PhoneNumberUtil proxyProvidesPhoneNumberUtil(AppModule instance, Context context) {  
    return instance.providesPhoneNumberUtil(context);
  }
}
