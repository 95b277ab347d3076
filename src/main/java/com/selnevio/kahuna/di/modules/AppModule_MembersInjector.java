/*
 * Takes a ready AppModule and calls, in a fixed order, each module method marked @Inject. It feeds
 * each method values drawn from the seven providers held here, and the values those methods return
 * are not kept anywhere. Each static inject helper makes one of those calls on its own, for a
 * given module and set of providers. Because peerConnectionFactory is among the calls, running
 * injectMembers also runs the WebRTC global setup and can throw that method's RuntimeException.
 */
package com.selnevio.kahuna.di.modules;

import android.app.Application;
import android.content.Context;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selnevio.kahuna.app.ApplicationAccess;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.webrtc.PeerConnectionFactory;

public final class AppModule_MembersInjector implements MembersInjector<AppModule> {
  /**
   * Supplies the Application used by provideApplicationContext, peerConnectionFactory and
   * appRTCAudioManager.
   */
  private final Provider<Application> applicationProvider;

  private final Provider<Context> contextProvider;

  private final Provider<FirebaseDatabase> firebaseDatabaseProvider;

  private final Provider<FirebaseAuth> authProvider;

  private final Provider<Prefser> prefserProvider;

  private final Provider<PeerConnectionFactory> factoryProvider;

  private final Provider<ApplicationAccess> applicationAccessProvider;

  public AppModule_MembersInjector(
      Provider<Application> applicationProvider,
      Provider<Context> contextProvider,
      Provider<FirebaseDatabase> firebaseDatabaseProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<Prefser> prefserProvider,
      Provider<PeerConnectionFactory> factoryProvider,
      Provider<ApplicationAccess> applicationAccessProvider) {
    // Stores the seven providers without calling any of them; the asserts fire only when JVM
    // assertions are enabled.
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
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
    assert applicationAccessProvider != null;
    this.applicationAccessProvider = applicationAccessProvider;
  }

  public static MembersInjector<AppModule> create(
      Provider<Application> applicationProvider,
      Provider<Context> contextProvider,
      Provider<FirebaseDatabase> firebaseDatabaseProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<Prefser> prefserProvider,
      Provider<PeerConnectionFactory> factoryProvider,
      Provider<ApplicationAccess> applicationAccessProvider) {
    return new AppModule_MembersInjector(
        applicationProvider,
        contextProvider,
        firebaseDatabaseProvider,
        authProvider,
        prefserProvider,
        factoryProvider,
        applicationAccessProvider);
  }

  @Override
  public void injectMembers(AppModule instance) {  
    // A null module is rejected with NullPointerException before any provider is asked for a
    // value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The calls run in this order: context, preferences, phone-number utility, ApplicationAccess,
    // ContactManager, PeerConnectionFactory, audio manager; an exception in one means none of the
    // calls after it run.
    instance.provideApplicationContext(applicationProvider.get());
    instance.provideSharedPreferences(contextProvider.get());
    instance.providesPhoneNumberUtil(contextProvider.get());
    // contextProvider and prefserProvider are asked again here and in the next call, so each call
    // gets whatever the provider returns at that moment rather than a value from an earlier line.
    instance.provideApplicationAccess(
        contextProvider.get(),
        firebaseDatabaseProvider.get(),
        authProvider.get(),
        prefserProvider.get(),
        factoryProvider.get());
    instance.provideContactManager(
        contextProvider.get(), applicationAccessProvider.get(), prefserProvider.get());
    // This call runs initializeAndroidGlobals and builds a PeerConnectionFactory, and it throws
    // RuntimeException if that setup reports failure.
    instance.peerConnectionFactory(applicationProvider.get());
    instance.appRTCAudioManager(applicationProvider.get());
  }

  /**
   * Each static helper below performs one of the injectMembers calls alone; a null instance throws
   * NullPointerException at the method call.
   */
  public static void injectProvideApplicationContext(
      AppModule instance, Provider<Application> applicationProvider) {  
    instance.provideApplicationContext(applicationProvider.get());
  }

  public static void injectProvideSharedPreferences(
      AppModule instance, Provider<Context> contextProvider) {  
    instance.provideSharedPreferences(contextProvider.get());
  }

  public static void injectProvidesPhoneNumberUtil(
      AppModule instance, Provider<Context> contextProvider) {  
    instance.providesPhoneNumberUtil(contextProvider.get());
  }

  public static void injectProvideApplicationAccess(
      AppModule instance,
      Provider<Context> contextProvider,
      Provider<FirebaseDatabase> firebaseDatabaseProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<Prefser> prefserProvider,
      Provider<PeerConnectionFactory> factoryProvider) {  
    instance.provideApplicationAccess(
        contextProvider.get(),
        firebaseDatabaseProvider.get(),
        authProvider.get(),
        prefserProvider.get(),
        factoryProvider.get());
  }

  public static void injectProvideContactManager(
      AppModule instance,
      Provider<Context> contextProvider,
      Provider<ApplicationAccess> applicationAccessProvider,
      Provider<Prefser> prefserProvider) {  
    instance.provideContactManager(
        contextProvider.get(), applicationAccessProvider.get(), prefserProvider.get());
  }

  public static void injectPeerConnectionFactory(
      AppModule instance, Provider<Application> applicationProvider) {  
    instance.peerConnectionFactory(applicationProvider.get());
  }

  public static void injectAppRTCAudioManager(
      AppModule instance, Provider<Application> applicationProvider) {  
    instance.appRTCAudioManager(applicationProvider.get());
  }
}
