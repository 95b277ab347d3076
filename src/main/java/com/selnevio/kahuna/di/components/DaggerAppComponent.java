/*
 * Implements AppComponent by wiring providers for the AppModule bindings it uses and one members
 * injector per injectable class. Builder collects the required AppModule, build() rejects a
 * missing one and calls the private constructor, which runs initialize() once to create all
 * providers in dependency order. Every module binding is wrapped in DoubleCheck, so it creates its
 * value on the first get() and returns that same object for the life of this component; TVManager
 * is not wrapped, so each injection gets a new one. The inject overloads only delegate to the
 * matching members injector, which reads from those shared providers.
 */
package com.selnevio.kahuna.di.components;

import android.app.Application;
import android.content.Context;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selnevio.kahuna.IncomingCallActivity;
import com.selnevio.kahuna.IncomingCallActivity_MembersInjector;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.app.CustomBroadcastReceiver;
import com.selnevio.kahuna.app.CustomBroadcastReceiver_MembersInjector;
import com.selnevio.kahuna.call.CallActivity;
import com.selnevio.kahuna.call.CallActivity_MembersInjector;
import com.selnevio.kahuna.contactlist.ContactListActivity;
import com.selnevio.kahuna.contactlist.ContactListActivity_MembersInjector;
import com.selnevio.kahuna.contactlist.ContactManager;
import com.selnevio.kahuna.di.modules.AppModule;
import com.selnevio.kahuna.di.modules.AppModule_AppRTCAudioManagerFactory;
import com.selnevio.kahuna.di.modules.AppModule_PeerConnectionFactoryFactory;
import com.selnevio.kahuna.di.modules.AppModule_ProvideApplicationAccessFactory;
import com.selnevio.kahuna.di.modules.AppModule_ProvideApplicationContextFactory;
import com.selnevio.kahuna.di.modules.AppModule_ProvideContactManagerFactory;
import com.selnevio.kahuna.di.modules.AppModule_ProvideFirebaseAuthFactory;
import com.selnevio.kahuna.di.modules.AppModule_ProvideFirebaseDatabaseFactory;
import com.selnevio.kahuna.di.modules.AppModule_ProvideSharedPreferencesFactory;
import com.selnevio.kahuna.di.modules.AppModule_ProvidesApplicationFactory;
import com.selnevio.kahuna.di.modules.AppModule_ProvidesPhoneNumberUtilFactory;
import com.selnevio.kahuna.firebase.FirebaseSignalTransport;
import com.selnevio.kahuna.firebase.FirebaseSignalTransport_MembersInjector;
import com.selnevio.kahuna.firebase.MyFirebaseInstanceIDService;
import com.selnevio.kahuna.firebase.MyFirebaseInstanceIDService_MembersInjector;
import com.selnevio.kahuna.firebase.PushNotificationService;
import com.selnevio.kahuna.firebase.PushNotificationService_MembersInjector;
import com.selnevio.kahuna.idlepage.IdlePageActivity;
import com.selnevio.kahuna.idlepage.IdlePageActivity_MembersInjector;
import com.selnevio.kahuna.registration.RegistrationActivity;
import com.selnevio.kahuna.registration.RegistrationActivity_MembersInjector;
import com.selnevio.kahuna.tvConnect.TVManager;
import com.selnevio.kahuna.tvConnect.TVManager_Factory;
import com.selnevio.kahuna.webrtc.AppRTCAudioManager;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import javax.inject.Provider;

import org.webrtc.PeerConnectionFactory;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Provider fields are assigned only in initialize(); later providers receive earlier ones as
   * inputs, so the fields form a chain rooted at the Application provider and the module.
   */
  private Provider<Application> providesApplicationProvider;

  private Provider<Context> provideApplicationContextProvider;

  private Provider<FirebaseDatabase> provideFirebaseDatabaseProvider;

  private Provider<FirebaseAuth> provideFirebaseAuthProvider;

  private Provider<Prefser> provideSharedPreferencesProvider;

  private Provider<PeerConnectionFactory> peerConnectionFactoryProvider;

  private Provider<ApplicationAccess> provideApplicationAccessProvider;

  /**
   * Members injectors are built once in initialize() and reused for every inject() call of their
   * type.
   */
  private MembersInjector<MyFirebaseInstanceIDService> myFirebaseInstanceIDServiceMembersInjector;

  private MembersInjector<PushNotificationService> pushNotificationServiceMembersInjector;

  private Provider<PhoneNumberUtil> providesPhoneNumberUtilProvider;

  private MembersInjector<RegistrationActivity> registrationActivityMembersInjector;

  private Provider<ContactManager> provideContactManagerProvider;

  /**
   * Not cached: each get() builds a new TVManager, so IdlePageActivity and CallActivity each
   * receive their own instance.
   */
  private Provider<TVManager> tVManagerProvider;

  private MembersInjector<IdlePageActivity> idlePageActivityMembersInjector;

  private MembersInjector<CustomBroadcastReceiver> customBroadcastReceiverMembersInjector;

  private MembersInjector<ContactListActivity> contactListActivityMembersInjector;

  private MembersInjector<IncomingCallActivity> incomingCallActivityMembersInjector;

  private MembersInjector<FirebaseSignalTransport> firebaseSignalTransportMembersInjector;

  private Provider<AppRTCAudioManager> appRTCAudioManagerProvider;

  private MembersInjector<CallActivity> callActivityMembersInjector;

  private DaggerAppComponent(Builder builder) {
    // The assert runs only when assertions are enabled; build() already passes a non-null Builder
    // that holds an AppModule.
    assert builder != null;
    initialize(builder);
  }

  /**
   * Callers chain appModule(...) and then build(); building without a module throws
   * IllegalStateException.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each factory keeps the provider reference it gets at create time, so a provider
   * must be assigned before any later factory takes it; moving a line above its inputs would hand
   * that factory null.
   */
  private void initialize(final Builder builder) {

    // The Application provider feeds the Context, PeerConnectionFactory and AppRTCAudioManager
    // providers below.
    this.providesApplicationProvider =
        DoubleCheck.provider(AppModule_ProvidesApplicationFactory.create(builder.appModule));
    this.provideApplicationContextProvider =
        DoubleCheck.provider(
            AppModule_ProvideApplicationContextFactory.create(
                builder.appModule, providesApplicationProvider));
    this.provideFirebaseDatabaseProvider =
        DoubleCheck.provider(AppModule_ProvideFirebaseDatabaseFactory.create(builder.appModule));
    this.provideFirebaseAuthProvider =
        DoubleCheck.provider(AppModule_ProvideFirebaseAuthFactory.create(builder.appModule));
    // Preferences are built from the cached application Context provider rather than from the
    // Application directly.
    this.provideSharedPreferencesProvider =
        DoubleCheck.provider(
            AppModule_ProvideSharedPreferencesFactory.create(
                builder.appModule, provideApplicationContextProvider));
    this.peerConnectionFactoryProvider =
        DoubleCheck.provider(
            AppModule_PeerConnectionFactoryFactory.create(
                builder.appModule, providesApplicationProvider));
    // ApplicationAccess needs five earlier providers, so all must already be set; because they are
    // cached lazily, the context, database, auth, preferences and peer connection factory are
    // created the first time ApplicationAccess is requested, then reused.
    this.provideApplicationAccessProvider =
        DoubleCheck.provider(
            AppModule_ProvideApplicationAccessFactory.create(
                builder.appModule,
                provideApplicationContextProvider,
                provideFirebaseDatabaseProvider,
                provideFirebaseAuthProvider,
                provideSharedPreferencesProvider,
                peerConnectionFactoryProvider));
    // Both Firebase service injectors depend only on ApplicationAccess.
    this.myFirebaseInstanceIDServiceMembersInjector =
        MyFirebaseInstanceIDService_MembersInjector.create(provideApplicationAccessProvider);
    this.pushNotificationServiceMembersInjector =
        PushNotificationService_MembersInjector.create(provideApplicationAccessProvider);
    // PhoneNumberUtil is cached and, within this component, used only by RegistrationActivity.
    this.providesPhoneNumberUtilProvider =
        DoubleCheck.provider(
            AppModule_ProvidesPhoneNumberUtilFactory.create(
                builder.appModule, provideApplicationContextProvider));
    this.registrationActivityMembersInjector =
        RegistrationActivity_MembersInjector.create(
            provideApplicationAccessProvider, providesPhoneNumberUtilProvider);
    // ContactManager receives the same cached Context, ApplicationAccess and preferences objects
    // that the injectors receive.
    this.provideContactManagerProvider =
        DoubleCheck.provider(
            AppModule_ProvideContactManagerFactory.create(
                builder.appModule,
                provideApplicationContextProvider,
                provideApplicationAccessProvider,
                provideSharedPreferencesProvider));
    this.tVManagerProvider =
        TVManager_Factory.create(
            provideApplicationContextProvider, provideApplicationAccessProvider);
    // Of these four inputs, only TVManager is fresh per injection; the other three are the single
    // objects shared across this component.
    this.idlePageActivityMembersInjector =
        IdlePageActivity_MembersInjector.create(
            provideApplicationAccessProvider,
            provideContactManagerProvider,
            tVManagerProvider,
            peerConnectionFactoryProvider);
    this.customBroadcastReceiverMembersInjector =
        CustomBroadcastReceiver_MembersInjector.create(provideApplicationAccessProvider);
    this.contactListActivityMembersInjector =
        ContactListActivity_MembersInjector.create(
            provideApplicationAccessProvider, provideContactManagerProvider);
    this.incomingCallActivityMembersInjector =
        IncomingCallActivity_MembersInjector.create(provideApplicationAccessProvider);
    // FirebaseSignalTransport takes only the database provider, not ApplicationAccess.
    this.firebaseSignalTransportMembersInjector =
        FirebaseSignalTransport_MembersInjector.create(provideFirebaseDatabaseProvider);
    // Created just before callActivityMembersInjector, its only user in this component.
    this.appRTCAudioManagerProvider =
        DoubleCheck.provider(
            AppModule_AppRTCAudioManagerFactory.create(
                builder.appModule, providesApplicationProvider));
    // CallActivity, IdlePageActivity and ApplicationAccess all get the same PeerConnectionFactory
    // object, since they share one cached provider.
    this.callActivityMembersInjector =
        CallActivity_MembersInjector.create(
            provideApplicationAccessProvider,
            tVManagerProvider,
            appRTCAudioManagerProvider,
            peerConnectionFactoryProvider);
  }

  /**
   * Each overload fills the injected members of the given instance from the providers; injecting
   * the same object twice assigns its fields again, but cached values are the same objects as
   * before.
   */
  @Override
  public void inject(MyFirebaseInstanceIDService myFirebaseInstanceIDService) {
    myFirebaseInstanceIDServiceMembersInjector.injectMembers(myFirebaseInstanceIDService);
  }

  @Override
  public void inject(PushNotificationService pushNotificationService) {
    pushNotificationServiceMembersInjector.injectMembers(pushNotificationService);
  }

  @Override
  public void inject(RegistrationActivity registrationActivity) {
    registrationActivityMembersInjector.injectMembers(registrationActivity);
  }

  @Override
  public void inject(IdlePageActivity idlePageActivity) {
    idlePageActivityMembersInjector.injectMembers(idlePageActivity);
  }

  @Override
  public void inject(CustomBroadcastReceiver customBroadcastReceiver) {
    customBroadcastReceiverMembersInjector.injectMembers(customBroadcastReceiver);
  }

  @Override
  public void inject(ContactListActivity contactListActivity) {
    contactListActivityMembersInjector.injectMembers(contactListActivity);
  }

  @Override
  public void inject(IncomingCallActivity incomingCallActivity) {
    incomingCallActivityMembersInjector.injectMembers(incomingCallActivity);
  }

  @Override
  public void inject(FirebaseSignalTransport firebaseSignalTransport) {
    firebaseSignalTransportMembersInjector.injectMembers(firebaseSignalTransport);
  }

  @Override
  public void inject(CallActivity callActivity) {
    callActivityMembersInjector.injectMembers(callActivity);
  }

  /**
   * Holds the one required module; calling appModule again replaces the earlier one.
   */
  public static final class Builder {
    private AppModule appModule;

    private Builder() {}

    public AppComponent build() {
      // AppModule has no default, so a missing module fails here with a clear message instead of
      // later inside initialize().
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      // A null argument is rejected at once, as checkNotNull throws NullPointerException.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
