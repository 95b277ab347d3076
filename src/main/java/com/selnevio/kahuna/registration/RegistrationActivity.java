/*
 * Runs phone-number sign-in. The typed number is normalised to E.164 and passed to
 * ApplicationAccess.registerUser, and that one subscription drives the screen. Each emitted item
 * means a code was sent and shows the code field, an error resets to number entry, and completion
 * opens the idle page. The sign-in button hands the typed code and the stored number to
 * provideVerificationCode, and its outcome shows up as the completion or error of that same
 * subscription. So e164Number and codeSubmitted carry state between the two buttons, and the
 * subscription is disposed on each resend and in onDestroy.
 */
package com.selnevio.kahuna.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevio.kahuna.R;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.di.Injector;
import com.selnevio.kahuna.idlepage.IdlePageActivity;
import com.selnevio.kahuna.util.EnforceAppVersionActivity;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Locale;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Registers the user's phone number: the number is sent in E.164 form, the code that arrives by SMS
 * signs the user in, and then the idle page opens.
 */
public class RegistrationActivity extends EnforceAppVersionActivity {
  @Inject ApplicationAccess applicationAccess;
  @Inject PhoneNumberUtil phoneNumberUtil;

  private EditText numberInput;
  private EditText codeInput;
  private Button sendCodeButton;
  private Button signInButton;
  private TextView message;
  /**
   * The last number that passed formatE164; it is sent along with the code on sign-in and shown in
   * the code-sent message.
   */
  private String e164Number;
  /**
   * Set once a code is handed over and cleared on failure, so a failure can be told apart as a
   * wrong code or a failed send.
   */
  private boolean codeSubmitted;
  /**
   * The only live registration subscription; each send replaces it.
   */
  private Disposable registration;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Injection has to run before any click handler can reach applicationAccess or
    // phoneNumberUtil.
    Injector.INSTANCE.getAppComponent().inject(this);
    setContentView(R.layout.activity_registration);
    numberInput = (EditText) findViewById(R.id.registration_number);
    codeInput = (EditText) findViewById(R.id.registration_code);
    sendCodeButton = (Button) findViewById(R.id.registration_send_code);
    signInButton = (Button) findViewById(R.id.registration_sign_in);
    message = (TextView) findViewById(R.id.registration_message);
    sendCodeButton.setOnClickListener(this::onSendCodeClicked);
    signInButton.setOnClickListener(this::onSignInClicked);
    // Starts in number entry, with the code field and sign-in button hidden.
    showCodeEntry(false);
  }

  @Override
  protected void onDestroy() {
    if (registration != null) {
      registration.dispose();
    }
    super.onDestroy();
  }

  public void onSendCodeClicked(View view) {
    String number = formatE164(numberInput.getText().toString());
    if (number == null) {
      showMessage(getString(R.string.registration_invalid_number));
      return;
    }
    e164Number = number;
    numberInput.setText(number);
    showMessage(getString(R.string.registration_sending_code));
    // Stays disabled until showCodeEntry runs on a sent code or a failure, so a second request
    // cannot start while one is pending.
    sendCodeButton.setEnabled(false);
    // Disposing the earlier attempt keeps its callbacks from updating the screen after a resend.
    if (registration != null) {
      registration.dispose();
    }
    registration = applicationAccess.registerUser(number)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(verificationId -> {
          Timber.d("Verification code sent");
          showCodeEntry(true);
          showMessage(getString(R.string.registration_code_sent, e164Number));
        }, this::onRegistrationFailed, () -> {
          Timber.d("Registration complete");
          // A fresh task, so no screen left from before the registration stays below.
          startActivity(new Intent(this, IdlePageActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
          finish();
        });
  }

  public void onSignInClicked(View view) {
    String code = codeInput.getText().toString().trim();
    if (code.isEmpty()) {
      showMessage(getString(R.string.registration_enter_code));
      return;
    }
    // Re-enabled by showCodeEntry if the attempt fails.
    signInButton.setEnabled(false);
    codeSubmitted = true;
    showMessage(getString(R.string.registration_signing_in));
    // Nothing is returned here; success or a wrong code arrives through the registration
    // subscription.
    applicationAccess.provideVerificationCode(code, e164Number);
  }

  private void onRegistrationFailed(Throwable throwable) {
    Timber.w(throwable, "Registration failed");
    // A failed attempt ends ApplicationAccess' registration stream together with the verification
    // id it holds, so another try needs a new code.
    showCodeEntry(false);
    codeInput.setText("");
    // codeSubmitted is read before it is cleared, so a failure after sign-in shows the wrong-code
    // text and one before it shows the generic failure.
    showMessage(getString(codeSubmitted ? R.string.registration_wrong_code : R.string.registration_failed));
    codeSubmitted = false;
  }

  private void showCodeEntry(boolean codeSent) {
    codeInput.setVisibility(codeSent ? View.VISIBLE : View.GONE);
    signInButton.setVisibility(codeSent ? View.VISIBLE : View.GONE);
    // Re-enabling both buttons here undoes the disabling done in the two click handlers.
    signInButton.setEnabled(true);
    sendCodeButton.setEnabled(true);
    sendCodeButton.setText(codeSent ? R.string.registration_send_code_again : R.string.registration_send_code);
  }

  private void showMessage(String text) {
    message.setText(text);
  }

  /**
   * The number in E.164 form, or null when it is empty, cannot be parsed or is not a valid number.
   * Numbers without a country code are read for the network's, SIM's or locale's country.
   */
  private String formatE164(String input) {
    // Trimming is only for the emptiness check; parse gets the input as typed.
    if (TextUtils.isEmpty(input.trim())) {
      return null;
    }
    try {
      // The region matters only for numbers without a leading "+" and country code.
      Phonenumber.PhoneNumber number = phoneNumberUtil.parse(input, defaultRegion());
      // A number can parse yet not exist, and the validity check rejects those.
      if (!phoneNumberUtil.isValidNumber(number)) {
        return null;
      }
      return phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    } catch (NumberParseException e) {
      Timber.d("Could not parse %s: %s", input, e.getMessage());
      return null;
    }
  }

  /**
   * Picks the region from the network country, then the SIM country, then the locale country,
   * taking the first non-empty one; with none of them set it falls back to "US".
   */
  private String defaultRegion() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    String[] candidates = {
        telephony != null ? telephony.getNetworkCountryIso() : null,
        telephony != null ? telephony.getSimCountryIso() : null,
        getResources().getConfiguration().locale.getCountry()
    };
    for (String region : candidates) {
      if (!TextUtils.isEmpty(region)) {
        // Upper-casing with Locale.US keeps the result the same under any device locale, e.g. "de"
        // becomes "DE".
        return region.toUpperCase(Locale.US);
      }
    }
    return "US";
  }
}
