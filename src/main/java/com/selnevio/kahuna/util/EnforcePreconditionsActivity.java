/*
 * Base activity that checks the app's entry conditions on each resume, after its parent's version
 * check. Missing permissions open BlockerActivity, and an unregistered user is sent to
 * AppStartActivity with local state cleared. A registered user gets a terms-consent dialog when
 * consent is missing, plus a network watch that opens BlockerActivity on loss. Subscriptions live
 * in cleanup from resume to pause.
 */
package com.selnevio.kahuna.util;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.widget.Button;

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.selnevio.kahuna.AppStartActivity;
import com.selnevio.kahuna.BlockerActivity;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.databinding.DialogUpdatedTosBinding;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

import timber.log.Timber;

public abstract class EnforcePreconditionsActivity extends EnforceAppVersionActivity {

  @Inject
  ApplicationAccess application;

  /**
   * Non-null only while a consent dialog exists; the filter below uses it to keep a second dialog
   * from opening.
   */
  AlertDialog consentDialog;

  private CompositeDisposable cleanup = new CompositeDisposable();

  @Override
  protected void onResume() {
    super.onResume();
    if (!Permissions.hasPermissions(this, Constants.REQUIRED_PERMISSIONS)) {
      startActivity(new Intent(this, BlockerActivity.class));
    } else if (!application.isUserRegistered()) {
      ejectUser();
    } else {
      // A fresh container is needed because onPause disposed the previous one, and a disposed
      // CompositeDisposable immediately disposes anything added to it.
      cleanup = new CompositeDisposable();
      cleanup.add(application.checkUserConsent()
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .filter(consent -> !consent && consentDialog == null)
          .subscribe(consented -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
            DialogUpdatedTosBinding binding = DataBindingUtil.inflate(
                getLayoutInflater(), R.layout.dialog_updated_tos, null, false);
            binding.setIsPreLollipop(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
            binding.dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
            // The buttons get null listeners here and real ones in the show listener, because
            // AlertDialog buttons exist only once the dialog is shown. A listener set on the
            // button itself also replaces the automatic dismiss on click.
            builder.setView(binding.getRoot())
                .setPositiveButton(R.string.updated_tos_positive_button, null)
                .setNegativeButton(R.string.updated_tox_negative_button, null)
                .setOnDismissListener(dialogInterface -> clearConsentDialog());
            consentDialog = builder.create();
            consentDialog.setCancelable(false);
            consentDialog.setCanceledOnTouchOutside(false);
            consentDialog.setOnShowListener(dialogInterface -> {
              Button positiveButton = consentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
              Button negativeButton = consentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
              // The positive button stays disabled until the age checkbox is ticked, and unticking
              // disables it again.
              binding.assertAgeCheckbox.setOnCheckedChangeListener(((button, isChecked) -> positiveButton.setEnabled(isChecked)));

              positiveButton.setEnabled(false);
              positiveButton.setOnClickListener(view -> {
                application.setUserConsent();
                // Cancel also dismisses, which runs clearConsentDialog and clears the field.
                consentDialog.cancel();
              });

              negativeButton.setOnClickListener(view -> {
                consentDialog.cancel();
                finish();
              });

            });
            consentDialog.show();
          }, throwable -> Timber.w(throwable, "Consent check failed")));

      // Every emitted state other than CONNECTED opens BlockerActivity, for as long as the
      // activity stays resumed.
      cleanup.add(ReactiveNetwork.observeNetworkConnectivity(getApplicationContext())
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .filter(connectivity -> connectivity.getState() != NetworkInfo.State.CONNECTED)
          .subscribe(connectivity -> {
            startActivity(new Intent(this, BlockerActivity.class));
          }));
    }
  }

  private void clearConsentDialog() {
    if (consentDialog != null) {
      consentDialog.cancel();
      consentDialog = null;
    }
  }

  private void ejectUser() {
    // Local state is cleared before the start screen opens; this activity is not finished here.
    application.clearLocalState();
    startActivity(new Intent(this, AppStartActivity.class));
  }

  @Override
  protected void onPause() {
    // Disposing before super.onPause stops both streams, so no dialog or activity start is
    // triggered while paused.
    cleanup.dispose();
    super.onPause();
  }
}
