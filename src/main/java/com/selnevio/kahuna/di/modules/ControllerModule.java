/*
 * Keeps the application context taken from SelnevioApplication when it is constructed, and
 * combines it with an ApplicationAccess to build a TVManager.
 */
package com.selnevio.kahuna.di.modules;

import android.content.Context;

import com.selnevio.kahuna.SelnevioApplication;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.di.ApplicationScope;
import com.selnevio.kahuna.tvConnect.TVManager;

import dagger.Provides;

import javax.inject.Inject;

@dagger.Module
public class ControllerModule {

    /**
     * Set once in the constructor, so every TVManager this module instance builds gets the same
     * context.
     */
    Context applicationContext;

    @Inject
    public ControllerModule(SelnevioApplication app) {
        applicationContext = app.getApplicationContext();
    }

    @Provides
    @ApplicationScope
    TVManager provideTVManager(ApplicationAccess applicationAccess){
        return new TVManager(applicationContext, applicationAccess);
    }
}
