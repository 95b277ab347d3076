/*
 * Builds the app-wide objects from the one SelnevioApplication handed to the constructor. That
 * application is exposed as Application and turned into a Context, and the Context feeds the
 * preferences wrapper and the phone-number utility. Firebase auth and database are looked up
 * through the FirebaseApp named by the app_name string, and WebRTC globals are set up before a
 * PeerConnectionFactory is made. These all meet in ApplicationAccess, which ContactManager in turn
 * needs, so a request for ContactManager pulls in the Firebase and WebRTC setup first.
 */
package com.selnevio.kahuna.di.modules;

import android.app.Application;
import android.content.Context;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.SelnevioApplication;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.contactlist.ContactManager;
import com.selnevio.kahuna.di.ApplicationScope;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.webrtc.AppRTCAudioManager;

import dagger.Provides;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import javax.inject.Inject;

import org.webrtc.PeerConnectionFactory;

@dagger.Module
public class AppModule {

    /**
     * Set once in the constructor; it is returned by providesApplication and is the source of the
     * app_name string that both Firebase lookups use.
     */
    private SelnevioApplication application;

    public AppModule(SelnevioApplication application){
        this.application = application;
    }

    @Provides
    @ApplicationScope
    Application providesApplication(){
        return application;
    }

    @Provides
    @Inject
    @ApplicationScope
    Context provideApplicationContext(Application application){
        // Uses the Application parameter, not the field, so the Context comes from whatever
        // Application value is supplied for this call.
        return application.getApplicationContext();
    }

    @Provides
    @Inject
    @ApplicationScope
    Prefser provideSharedPreferences (Context context){
        // Opens the preferences file named by SHARED_PREFS_KEY in MODE_PRIVATE, so only this app
        // can read it, and wraps it for Prefser access.
        return new Prefser(context.getSharedPreferences(Constants.SharedPrefs.SHARED_PREFS_KEY, Context.MODE_PRIVATE));
    }

    @Provides
    @ApplicationScope
    FirebaseAuth provideFirebaseAuth() {
         // FirebaseApp.getInstance(name) throws IllegalStateException when no FirebaseApp with
         // that name has been initialized, so the app named by app_name must be set up before this
         // runs.
         return  FirebaseAuth.getInstance(FirebaseApp.getInstance(application.getString(R.string.app_name)));
    }

    @Provides
    @ApplicationScope
    FirebaseDatabase provideFirebaseDatabase() {

        return FirebaseDatabase.getInstance(FirebaseApp.getInstance(application.getString(R.string.app_name)));
    }

    @Provides
    @Inject
    @ApplicationScope
    PhoneNumberUtil providesPhoneNumberUtil(Context context) {
        return PhoneNumberUtil.createInstance(context);
    }

    @Provides
    @Inject
    @ApplicationScope
    ApplicationAccess provideApplicationAccess(Context context, FirebaseDatabase firebaseDatabase, FirebaseAuth auth, Prefser prefser, PeerConnectionFactory factory) {
        return new ApplicationAccess(context, firebaseDatabase, auth, prefser, factory);
    }

    @Provides
    @Inject
    @ApplicationScope
    ContactManager provideContactManager(Context context, ApplicationAccess applicationAccess, Prefser prefser) {
        return new ContactManager(context, applicationAccess, prefser);
    }

    @Provides
    @Inject
    @ApplicationScope
    PeerConnectionFactory peerConnectionFactory(Application application){
        // The WebRTC globals must be initialized before a PeerConnectionFactory can be built; a
        // false result stops here with a RuntimeException, and no factory is returned.
        boolean initAndroidGlobals = PeerConnectionFactory.initializeAndroidGlobals(
                application, true, true, true);
        if (!initAndroidGlobals) {
            throw new RuntimeException("Failed to initializeAndroidGlobals");
        }

        return new PeerConnectionFactory(null);
    }

    @Provides
    @Inject
    @ApplicationScope
    AppRTCAudioManager appRTCAudioManager(Application application){
        return AppRTCAudioManager.create(application);
    }
}
