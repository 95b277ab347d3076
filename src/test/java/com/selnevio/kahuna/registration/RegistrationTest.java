/*
 * Robolectric tests of the path from the start screen through phone-number registration to the
 * idle page, and of the FCM token refresh. setUp starts a local custom token server on port 8089
 * and sets the network country to US, and tearDown stops the server and resets Host. Tests type
 * into the registration views and fetch the code sent to the E.164 number from
 * PhoneAuthProvider.lastSentCode. They then check started activities, on-screen messages, the
 * activity's applicationAccess state and database entries read with Host.read. Helper order
 * matters: sendCode waits until the code field shows, signIn only clicks, and nextActivity or a
 * waitFor then awaits the outcome.
 */
package com.selnevio.kahuna.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selnevio.kahuna.AppStartActivity;
import com.selnevio.kahuna.Host;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.firebase.MyFirebaseInstanceIDService;
import com.selnevio.kahuna.idlepage.IdlePageActivity;
import com.selnevio.stubs.CustomTokenServer;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start and registration, and the FCM token refresh. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
  /**
   * The same number in two forms: the national form as typed, and the E.164 form with the US
   * country code, which messages, codes and database keys are expected to use.
   */
  private static final String NATIONAL = "(201) 555-0123", E164 = "+12015550123";
  private CustomTokenServer tokenServer;

  @Before
  public void setUp() throws Exception {
    // Fixed port; if start throws, setUp fails and so does every test in this class.
    tokenServer = new CustomTokenServer(8089);
    tokenServer.start();
    // The phone is on a US network: numbers without a country code are read as US numbers.
    Context app = RuntimeEnvironment.getApplication();
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
  }

  @After
  public void tearDown() throws Exception {
    tokenServer.stop();
    Host.reset();
  }

  @Test
  public void newUserGetsFromWelcomeThroughRegistrationToIdlePage() {
    AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
    Host.idle();
    View explain = start.findViewById(R.id.explain_screen);
    assertTrue(Host.texts(start.getWindow().getDecorView()).contains("Version 3.16.0"));
    // The explain screen stays GONE until get started is pressed; Host.idle after the click lets
    // the visibility change apply.
    assertEquals(View.GONE, explain.getVisibility());
    start.findViewById(R.id.get_started_button).performClick();
    Host.idle();
    assertEquals(View.VISIBLE, explain.getVisibility());
    start.findViewById(R.id.continue_button).performClick();
    // This intent is kept so the registration activity is built from what the start screen
    // actually sent.
    Intent next = shadowOf(start).getNextStartedActivity();
    assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(start.isFinishing());

    RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
    // Typed in national form; sendCode checks that the sent message already shows the E.164 form.
    sendCode(registration, NATIONAL);
    signIn(registration, PhoneAuthProvider.lastSentCode(E164));
    assertEquals(IdlePageActivity.class.getName(), nextActivity(registration));

    Map<?, ?> user = (Map<?, ?>) Host.read("users/" + E164);
    assertEquals(E164, user.get("phoneNumber"));
    // Consent is stored as a String, not a boolean, so only its type is checked.
    assertTrue(user.get("consented") instanceof String);
    // Device entries are keyed by the client's unique id under the user's devices map, and each
    // holds the named Firebase app's FCM token and the platform.
    Map<?, ?> device = (Map<?, ?>) ((Map<?, ?>) user.get("devices")).get(registration.applicationAccess.getClientUniqueId());
    assertEquals(FirebaseInstanceId.getInstance(namedApp()).getToken(), device.get("fcmToken"));
    assertEquals("android", device.get("platform"));
    assertEquals(E164, registration.applicationAccess.getPhoneNumber());
    assertTrue(registration.applicationAccess.isUserRegistered());
    // The token endpoint issued the access token for the number.
    assertTrue(Host.waitFor(() -> registration.applicationAccess.accessToken.getValue() != null));
    // The issued token is the number prefixed with custom:, the same form IdlePageTest signs in
    // with.
    assertEquals("custom:" + E164, registration.applicationAccess.accessToken.getValue());
    // The terms were accepted on the start screen: the idle page does not ask again.
    AtomicReference<Boolean> consent = new AtomicReference<>();
    // The subscription may deliver on another thread, so the value goes into an AtomicReference
    // and is awaited before it is read.
    registration.applicationAccess.checkUserConsent().subscribe(consent::set);
    assertTrue(Host.waitFor(() -> consent.get() != null));
    assertTrue(consent.get());
  }

  @Test
  public void registeredUserStartsOnIdlePage() {
    // A stored verified number alone makes the start screen skip the welcome and registration
    // screens.
    new Prefser(RuntimeEnvironment.getApplication().getSharedPreferences("tbSharedPreferences", Context.MODE_PRIVATE))
        .put("verifiedPhoneNumber", E164);
    AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
    assertEquals(IdlePageActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    assertTrue(start.isFinishing());
  }

  @Test
  public void emptyAndInvalidNumbersAreRefusedAndSendNothing() {
    RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    // Cases: empty, only spaces, letters, too few digits, and the valid national number missing
    // its last digit. Each case reuses the same activity, so it also checks that no earlier
    // refusal left a pending attempt or a visible code field.
    for (String number : new String[] {"", "  ", "not a number", "555", "(201) 555-012"}) {
      ((EditText) registration.findViewById(R.id.registration_number)).setText(number);
      registration.findViewById(R.id.registration_send_code).performClick();
      Host.idle();
      // The number is the assertion message, so a failure names its case.
      assertEquals(number, registration.getString(R.string.registration_invalid_number), message(registration));
      assertNull(number, registration.applicationAccess.registrationAttempt);
      assertEquals(View.GONE, registration.findViewById(R.id.registration_code).getVisibility());
    }
  }

  @Test
  public void wrongCodeIsRefusedAndANewCodeSignsIn() {
    RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    sendCode(registration, NATIONAL);
    String code = PhoneAuthProvider.lastSentCode(E164);
    // The wrong code is the real one plus one, wrapped at one million and padded to six digits:
    // 123456 gives 123457, and 999999 gives 000000. It therefore never equals a six-digit real
    // code.
    signIn(registration, String.format(Locale.US, "%06d", (Integer.parseInt(code) + 1) % 1_000_000));
    assertTrue(Host.waitFor(() -> registration.getString(R.string.registration_wrong_code).equals(message(registration))));
    // A refused code hides the code field again, so a new code must be requested.
    assertEquals(View.GONE, registration.findViewById(R.id.registration_code).getVisibility());
    assertNull(shadowOf(registration).getNextStartedActivity());
    assertFalse(registration.applicationAccess.isUserRegistered());
    assertNull(Host.read("users/" + E164));

    // Another try with a new code, the number already in E.164 form.
    sendCode(registration, ((TextView) registration.findViewById(R.id.registration_number)).getText().toString());
    // The first send rewrote the field to E.164, and re-sending must produce a different code;
    // only that new code signs in.
    assertNotEquals(code, PhoneAuthProvider.lastSentCode(E164));
    signIn(registration, PhoneAuthProvider.lastSentCode(E164));
    assertEquals(IdlePageActivity.class.getName(), nextActivity(registration));
    assertTrue(registration.applicationAccess.isUserRegistered());
    assertTrue(Host.waitFor(() -> registration.applicationAccess.accessToken.getValue() != null));
  }

  @Test
  public void tokenRefreshRewritesTheDevicesFcmToken() throws Exception {
    RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    sendCode(registration, NATIONAL);
    signIn(registration, PhoneAuthProvider.lastSentCode(E164));
    assertEquals(IdlePageActivity.class.getName(), nextActivity(registration));
    // Settled: the start-up check of the device entry ran before the access token came back.
    assertTrue(Host.waitFor(() -> registration.applicationAccess.accessToken.getValue() != null));
    // Database path of this device's token: users/<E164>/devices/<client unique id>/fcmToken.
    String fcmToken = "users/" + E164 + "/devices/" + registration.applicationAccess.getClientUniqueId() + "/fcmToken";
    String oldToken = (String) Host.read(fcmToken);

    // The instance id gets a new token, then the system starts the service and tells it.
    FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance(namedApp());
    // Deleting the instance id makes getToken return a different token, as asserted next.
    instanceId.deleteInstanceId();
    String newToken = instanceId.getToken();
    assertNotEquals(oldToken, newToken);
    // Calls onTokenRefresh directly on a created service, as the system would; the new token
    // reaches the database later, so it is awaited.
    Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
    assertTrue(Host.waitFor(() -> newToken.equals(Host.read(fcmToken))));
    // replace changes every occurrence of fcmToken in the path, so this relies on the number and
    // client id not containing that text.
    assertEquals("android", Host.read(fcmToken.replace("fcmToken", "platform")));
  }

  /**
   * Fits only this class's number: the expected message always names E164, whatever form is typed.
   */
  private static void sendCode(RegistrationActivity registration, String number) {
    ((EditText) registration.findViewById(R.id.registration_number)).setText(number);
    registration.findViewById(R.id.registration_send_code).performClick();
    assertTrue(Host.waitFor(() -> registration.findViewById(R.id.registration_code).getVisibility() == View.VISIBLE));
    assertEquals(registration.getString(R.string.registration_code_sent, E164), message(registration));
  }

  /**
   * Only types and clicks; callers await the outcome themselves.
   */
  private static void signIn(RegistrationActivity registration, String code) {
    ((EditText) registration.findViewById(R.id.registration_code)).setText(code);
    registration.findViewById(R.id.registration_sign_in).performClick();
  }

  private static String nextActivity(RegistrationActivity registration) {
    // The one-element array lets the waitFor condition keep the intent. getNextStartedActivity
    // removes it from the queue, so a second call would return null.
    Intent[] next = new Intent[1];
    assertTrue(Host.waitFor(() -> (next[0] = shadowOf(registration).getNextStartedActivity()) != null));
    assertTrue(registration.isFinishing());
    return next[0].getComponent().getClassName();
  }

  private static String message(RegistrationActivity registration) {
    return ((TextView) registration.findViewById(R.id.registration_message)).getText().toString();
  }

  /**
   * The Firebase app named by app_name, whose instance id token registration stores as fcmToken.
   */
  private static FirebaseApp namedApp() {
    return FirebaseApp.getInstance(RuntimeEnvironment.getApplication().getString(R.string.app_name));
  }
}
