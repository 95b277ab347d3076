/*
 * Dagger factory whose get calls the module's provideFirebaseDatabase each time. A null result
 * becomes a NullPointerException with the message below. The proxy method makes the same call but
 * skips that check.
 */
package com.selnevio.kahuna.di.modules;

import com.google.firebase.database.FirebaseDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Builds the FirebaseDatabase binding of the named FirebaseApp.
 */
public final class AppModule_ProvideFirebaseDatabaseFactory implements Factory<FirebaseDatabase> {
  private final AppModule module;

  public AppModule_ProvideFirebaseDatabaseFactory(AppModule module) {  
    // With assertions disabled, a null module passes here and fails on the first get.
    assert module != null;
    this.module = module;
  }

  @Override
  public FirebaseDatabase get() {  
    return Preconditions.checkNotNull(
        module.provideFirebaseDatabase(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FirebaseDatabase> create(AppModule module) {  
    return new AppModule_ProvideFirebaseDatabaseFactory(module);
  }

  /** Proxies {@link AppModule#provideFirebaseDatabase()}. */
  public static FirebaseDatabase proxyProvideFirebaseDatabase(AppModule instance) {  
    return instance.provideFirebaseDatabase();
  }
}
