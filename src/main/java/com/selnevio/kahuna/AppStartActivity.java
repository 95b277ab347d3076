package com.selnevio.kahuna;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.selnevio.kahuna.databinding.ActivityAppStartBinding;
import com.selnevio.kahuna.idlepage.IdlePageActivity;
import com.selnevio.kahuna.registration.RegistrationActivity;
import com.selnevio.kahuna.util.Constants.SharedPrefs;
import com.selnevio.kahuna.util.EnforceAppVersionActivity;

import timber.log.Timber;

/**
 * Launcher: a registered user goes straight to the idle page; anyone else sees the welcome, then
 * the explain screen, then registration.
 */
public class AppStartActivity extends EnforceAppVersionActivity {
  private ActivityAppStartBinding binding;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A saved number leads to the idle page, whose precondition checks send an unregistered user
    // back here with local state cleared.
    if (prefs.contains(SharedPrefs.VERIFIED_PHONE_NUMBER)) {
      openAndFinish(IdlePageActivity.class);
      return;
    }
    binding = DataBindingUtil.setContentView(this, R.layout.activity_app_start);
    // Both bindings need the handlers, or the buttons inside the explain screen have no click
    // target.
    binding.setHandlers(this);
    // The included explain screen does not get the handlers from this binding.
    binding.explainScreen.setHandlers(this);
    binding.setAppVersion(appVersion());
    // Opens on the welcome view. "Get started" switches to explain, and back switches to the
    // welcome view again.
    binding.setExplain(false);
    binding.termsConditions.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Override
  public void onBackPressed() {
    // binding is null when onCreate went on to the idle page. Back then closes the whole task.
    if (binding != null && binding.getExplain()) {
      binding.setExplain(false);
    } else {
      // Also closes a screen below that sent an unregistered user here.
      finishAffinity();
    }
  }

  public void onGetStartedClicked(View view) {
    binding.setExplain(true);
  }

  public void onContinueClicked(View view) {
    openAndFinish(RegistrationActivity.class);
  }

  private void openAndFinish(Class<?> next) {
    startActivity(new Intent(this, next));
    finish();
  }

  private String appVersion() {
    try {
      String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      return getString(R.string.app_start_version, versionName);
    } catch (PackageManager.NameNotFoundException e) {
      Timber.e(e, "Own package not found");
      // If the app's own package is not found, the version line is left empty rather than stopping
      // the launch.
      return "";
    }
  }
}
