/*
 * Declares the application-wide object graph built from AppModule, with one inject overload per
 * activity, service, receiver or transport class that asks for fields. DaggerAppComponent
 * implements it; because it is marked ApplicationScope, its cached objects are shared by every
 * class injected through one component instance.
 */
package com.selnevio.kahuna.di.components;

import com.selnevio.kahuna.IncomingCallActivity;
import com.selnevio.kahuna.app.CustomBroadcastReceiver;
import com.selnevio.kahuna.call.CallActivity;
import com.selnevio.kahuna.contactlist.ContactListActivity;
import com.selnevio.kahuna.di.ApplicationScope;
import com.selnevio.kahuna.di.modules.AppModule;
import com.selnevio.kahuna.firebase.FirebaseSignalTransport;
import com.selnevio.kahuna.firebase.MyFirebaseInstanceIDService;
import com.selnevio.kahuna.firebase.PushNotificationService;
import com.selnevio.kahuna.idlepage.IdlePageActivity;
import com.selnevio.kahuna.registration.RegistrationActivity;

import dagger.Component;

// Application-scoped component built from the AppModule.
@ApplicationScope
@Component(modules = {AppModule.class})
public interface AppComponent
{
    // The following injection methods are used to perform dependency injection on instances which use
    // "@Inject" to declare what they need.
    void inject(MyFirebaseInstanceIDService myFirebaseInstanceIDService);
    void inject(PushNotificationService pushNotificationService);
    void inject(RegistrationActivity registrationActivity);
    void inject(IdlePageActivity idlePageActivity);
    void inject(CustomBroadcastReceiver customBroadcastReceiver);
    void inject(ContactListActivity contactListActivity);
    void inject(IncomingCallActivity incomingCallActivity);
    void inject(FirebaseSignalTransport firebaseSignalTransport);
    // Overloads are picked by the argument's static type, so a subclass passed as one of these
    // types gets only that type's fields filled.
    void inject(CallActivity callActivity);
}
