/*
 * Sets up the process at startup: crash reporting tagged with device details, Timber logging,
 * Segment analytics and the default FirebaseApp. On TV devices only a log line follows. On other
 * devices it also creates the named FirebaseApp, initializes the contacts library and installs the
 * Dagger components into Injector, which IncomingCallActivity and other injected classes depend
 * on.
 */
package com.selnevio.kahuna;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.github.tamir7.contacts.Contacts;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.segment.analytics.Analytics;
import com.selnevio.kahuna.di.Injector;
import com.selnevio.kahuna.di.components.AppComponent;
import com.selnevio.kahuna.di.components.ControllerComponent;
import com.selnevio.kahuna.di.components.DaggerAppComponent;
import com.selnevio.kahuna.di.components.DaggerControllerComponent;
import com.selnevio.kahuna.di.modules.AppModule;
import com.selnevio.kahuna.di.modules.ControllerModule;
import com.selnevio.kahuna.notifications.Notifications;
import com.selnevio.kahuna.util.CrashlyticsReportingTree;

import io.fabric.sdk.android.Fabric;

import timber.log.Timber;

public class SelnevioApplication extends MultiDexApplication {

  @Override
  public void onCreate() {
    super.onCreate();

    Fabric.with(this, new Crashlytics());
    // These device fields are attached to every Crashlytics report.
    Crashlytics.setString("manufacturer", Build.MANUFACTURER);
    Crashlytics.setString("model", Build.MODEL);
    Crashlytics.setString("product", Build.PRODUCT);
    Crashlytics.setString("brand", Build.BRAND);

    // From here on, Timber logs go to the Crashlytics reporting tree.
    Timber.plant(new CrashlyticsReportingTree());

    Analytics analytics = new Analytics.Builder(this, "YOUR_SEGMENT_WRITE_KEY").trackApplicationLifecycleEvents()
      .build();
    Analytics.setSingletonInstance(analytics);

    FirebaseApp.initializeApp(this);

    UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
    // The TV branch skips the named FirebaseApp, contacts and injection setup, so nothing needing
    // them can run there.
    if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
      Timber.d("Running on a TV Device: %s - %s - %s - %s", Build.MANUFACTURER, Build.MODEL,
        Build.PRODUCT, Build.BRAND);
    } else {
      Timber.d("Running on a non-TV Device: %s - %s - %s - %s", Build.MANUFACTURER, Build.MODEL,
        Build.PRODUCT, Build.BRAND);

      FirebaseOptions options = new FirebaseOptions.Builder()
        .setApplicationId(getString(R.string.google_app_id))
        .setApiKey(getString(R.string.google_api_key))
        .setDatabaseUrl(String.format("https://%s.firebaseio.com/", getString(R.string.google_project_id)))
        .build();
      FirebaseApp.initializeApp(this, options, getString(R.string.app_name));
      Contacts.initialize(this);

      AppModule appModule = new AppModule(this);
      ControllerModule controllerModule = new ControllerModule(this);

      AppComponent appComponent = DaggerAppComponent.builder()
        .appModule(appModule)
        .build();

      // Both components share one AppModule instance, so bindings from that module are built from
      // the same object.
      ControllerComponent controllerComponent =
        DaggerControllerComponent.builder()
          .controllerModule(controllerModule)
          .appModule(appModule)
          .build();
      Timber.d("Current FBCM token: %s",
        FirebaseInstanceId.getInstance(FirebaseApp.getInstance(getString(R.string.app_name))).getToken());

      // Set singleton components for injection
      Injector.INSTANCE.setAppComponent(appComponent);
      // Injector must be filled before any activity calls getAppComponent, which is why this runs
      // at application startup.
      Injector.INSTANCE.setControllerComponent(controllerComponent);
      Notifications.cancelCurrentNotification(getApplicationContext());
    }

  }


}
