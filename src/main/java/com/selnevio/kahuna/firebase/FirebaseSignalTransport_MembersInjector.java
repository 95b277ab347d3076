/*
 * Fills the injected firebaseDatabase field of a FirebaseSignalTransport from a Provider, taking a
 * fresh value from the provider on every injection.
 */
package com.selnevio.kahuna.firebase;

import com.google.firebase.database.FirebaseDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FirebaseSignalTransport_MembersInjector
    implements MembersInjector<FirebaseSignalTransport> {
  private final Provider<FirebaseDatabase> firebaseDatabaseProvider;

  public FirebaseSignalTransport_MembersInjector(
      Provider<FirebaseDatabase> firebaseDatabaseProvider) {
    // Java assertions are off unless enabled at run time, so a null provider usually passes here
    // and only surfaces as a NullPointerException at the first injection.
    assert firebaseDatabaseProvider != null;
    this.firebaseDatabaseProvider = firebaseDatabaseProvider;
  }

  public static MembersInjector<FirebaseSignalTransport> create(
      Provider<FirebaseDatabase> firebaseDatabaseProvider) {
    return new FirebaseSignalTransport_MembersInjector(firebaseDatabaseProvider);
  }

  @Override
  public void injectMembers(FirebaseSignalTransport instance) {
    // A null target is rejected up front; the static injectFirebaseDatabase below has no such
    // check.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.firebaseDatabase = firebaseDatabaseProvider.get();
  }

  public static void injectFirebaseDatabase(
      FirebaseSignalTransport instance, Provider<FirebaseDatabase> firebaseDatabaseProvider) {
    instance.firebaseDatabase = firebaseDatabaseProvider.get();
  }
}
