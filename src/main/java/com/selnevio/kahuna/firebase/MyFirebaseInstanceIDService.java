/*
 * Reacts to FCM token refreshes on phones and tablets. It reads the new token from the named
 * FirebaseApp and passes it to ApplicationAccess for storage in the Realtime Database. On a TV,
 * both dependency injection and token handling are skipped.
 */
package com.selnevio.kahuna.firebase;

import android.app.UiModeManager;
import android.content.res.Configuration;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.di.Injector;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Service for handling FCM Token refreshes
 */

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {


    @Inject
    ApplicationAccess applicationAccess;


    @Override
    public void onCreate() {
        super.onCreate();
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // On a TV no injection happens, so applicationAccess stays null; onTokenRefresh repeats
        // the same check before using it.
        if (!(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)) {
            Injector.INSTANCE.getAppComponent().inject(this);
        }
    }

    /**
     * Called if FCM registration token is updated.
     */
    @Override
    public void onTokenRefresh() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (!(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)) {
            // Uses the FirebaseApp registered under the app_name string, not the default app.
            if (FirebaseApp.getInstance(getString(R.string.app_name)) !=null) {
                String refreshedToken = FirebaseInstanceId.getInstance(FirebaseApp.getInstance(getString(R.string.app_name))).getToken();
                Timber.d("MD Refreshed token: " + refreshedToken);
                applicationAccess.saveFCMTokenToRTDB(refreshedToken);
            }
        }
    }


}
