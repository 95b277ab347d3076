/*
 * Dagger factory whose get calls the module's provideFirebaseAuth on every call. It throws a
 * NullPointerException with the message below if that call returns null. The proxy method makes
 * the same call without the check.
 */
package com.selnevio.kahuna.di.modules;

import com.google.firebase.auth.FirebaseAuth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Builds the FirebaseAuth binding of the named FirebaseApp.
 */
public final class AppModule_ProvideFirebaseAuthFactory implements Factory<FirebaseAuth> {
  private final AppModule module;

  public AppModule_ProvideFirebaseAuthFactory(AppModule module) {  
    // Checked only when Java assertions are enabled.
    assert module != null;
    this.module = module;
  }

  @Override
  public FirebaseAuth get() {  
    return Preconditions.checkNotNull(
        module.provideFirebaseAuth(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FirebaseAuth> create(AppModule module) {  
    return new AppModule_ProvideFirebaseAuthFactory(module);
  }

  /** Proxies {@link AppModule#provideFirebaseAuth()}. */
  public static FirebaseAuth proxyProvideFirebaseAuth(AppModule instance) {  
    return instance.provideFirebaseAuth();
  }
}
