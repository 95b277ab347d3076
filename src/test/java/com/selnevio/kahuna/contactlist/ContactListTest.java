package com.selnevio.kahuna.contactlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selnevio.kahuna.Host;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.call.CallActivity;
import com.selnevio.kahuna.util.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The phone-book list (sections, search, invite) and placing a call from it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
public class ContactListTest {
  /**
   * ME is in the phone book as well but must never be listed; the expected lists leave "Me Myself"
   * out.
   */
  private static final String ME = "+14155550100", ANN = "+14155550101", BOB = "+14155550102", CAT = "+14155550103";
  private Application app;

  /** The device's phone book: two app users, the user's own number and one who isn't a user. */
  public static class PhoneBook extends ContentProvider {
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // data1 is the number as shown and data4 the normalized one, as in ContactsContract's phone
      // rows; search matches the shown form.
      MatrixCursor c = new MatrixCursor(new String[] {"contact_id", "display_name", "data1", "data4", "photo_uri"});
      c.addRow(new Object[] {1, "Ann Lee", "(415) 555-0101", ANN, null});
      c.addRow(new Object[] {2, "Bob Stone", "(415) 555-0102", BOB, null});
      c.addRow(new Object[] {3, "Me Myself", "(415) 555-0100", ME, null});
      c.addRow(new Object[] {4, "Cat Moss", "(415) 555-0103", CAT, null});
      return c;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /** The same phone book, first a number saved without a name. */
  public static class NamelessFirst extends PhoneBook {
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor c = new MatrixCursor(new String[] {"contact_id", "display_name", "data1", "data4", "photo_uri"});
      // A null display name is listed as an empty name, after every named contact.
      c.addRow(new Object[] {5, null, "(415) 555-0104", "+14155550104", null});
      return new MergeCursor(new Cursor[] {c, super.query(uri, projection, selection, args, order)});
    }
  }

  /** The phone book once the contacts permission is taken back. */
  public static class Refusing extends PhoneBook {
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // The provider refuses as a revoked contacts permission would; the activity must survive it.
      throw new SecurityException("Permission Denial: reading contacts");
    }
  }

  /** A registered, consented user with permissions, as registration leaves it; Ann and Cat are users. */
  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
    Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    FirebaseApp named = FirebaseApp.getInstance(app.getString(R.string.app_name));
    FirebaseAuth.getInstance(named).signInWithCustomToken("custom:me");
    new Prefser(app.getSharedPreferences("tbSharedPreferences", Context.MODE_PRIVATE)).put("verifiedPhoneNumber", ME);
    // Only Ann and Cat get user entries, so Bob lands in the invite section.
    Host.db().child("users/" + ME + "/consented").setValue("2024-01-01T00:00:00Z");
    Host.db().child("users/" + ANN + "/phoneNumber").setValue(ANN);
    Host.db().child("users/" + CAT + "/phoneNumber").setValue(CAT);
    Host.db().child("turnTokens/turnTokens").setValue(Collections.singletonList(
        ImmutableMap.of("urls", "turn:127.0.0.1:3478", "username", "u", "credential", "c")));
  }

  @After
  public void tearDown() {
    Host.reset();
  }

  @Test
  public void listsSearchesInvitesAndCalls() {
    ContactListActivity list = open();
    String users = app.getString(R.string.tb_contacts_section_text), invite = app.getString(R.string.invite_section_text);
    assertTrue(Host.waitFor(() -> shown(list).equals(Arrays.asList(users, "Ann Lee", "Cat Moss", invite, "Bob Stone"))));
    // Without this, a late rebuild could bring back the full list after the search below.
    settle();

    // Search narrows every section by name (any case) or by the number as shown.
    list.mBinding.searchText.setText("BO");
    assertEquals(Arrays.asList(invite, "Bob Stone"), shown(list));
    // "555-0101" matches the shown "(415) 555-0101", not the +1 form.
    list.mBinding.searchText.setText("555-0101");
    assertEquals(Arrays.asList(users, "Ann Lee"), shown(list));
    list.findViewById(R.id.cancel_icon).performClick();
    assertEquals(Arrays.asList(users, "Ann Lee", "Cat Moss", invite, "Bob Stone"), shown(list));

    // Invite shares the invite text through a chooser.
    row(list, "Bob Stone").findViewById(R.id.action_button).performClick();
    Intent chooser = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(app.getString(R.string.invite_link), share.getStringExtra(Intent.EXTRA_TEXT));

    // Call: the session with the push entry for the recipient, then the call screen.
    Map<String, Object> push = call(list, "Ann Lee", ANN);
    assertEquals(ME, push.get("caller"));
    assertEquals(ANN, push.get("recipient"));
    assertNotNull(push.get("duid"));

    // A second call once the first has ended; the last called now ranks first among the recent.
    call(open(), "Cat Moss", CAT);
    ContactListActivity again = open();
    String recent = app.getString(R.string.recent_contact_section_text);
    // The size check keeps subList from throwing while the list is still loading.
    assertTrue(Host.waitFor(() -> shown(again).size() > 4
        && shown(again).subList(0, 4).equals(Arrays.asList(recent, "Cat Moss", "Ann Lee", users))));
  }

  @Test
  public void aCallTheDatabaseRefusesShowsTheToastAndCanBeRetried() {
    ContactListActivity list = open();
    // Session writes fail, so the call must toast and leave the list open and inactive; null lifts
    // the denial for the retry.
    FirebaseDatabase.denyWritesForTest("sessions");
    assertTrue(Host.waitFor(() -> row(list, "Ann Lee") != null));
    row(list, "Ann Lee").findViewById(R.id.action_button).performClick();
    assertTrue(Host.waitFor(() -> app.getString(R.string.could_not_set_up_call).equals(ShadowToast.getTextOfLatestToast())));
    assertFalse(list.isFinishing());
    assertFalse(list.mBinding.getSessionActive());

    FirebaseDatabase.denyWritesForTest(null);
    call(list, "Ann Lee", ANN);
  }

  @Test
  public void aContactWithoutANameIsListedLastAndFoundByNumber() {
    Robolectric.setupContentProvider(NamelessFirst.class, ContactsContract.AUTHORITY);
    ContactListActivity list = open();
    String users = app.getString(R.string.tb_contacts_section_text), invite = app.getString(R.string.invite_section_text);
    assertTrue(Host.waitFor(() -> shown(list).equals(Arrays.asList(users, "Ann Lee", "Cat Moss", invite, "Bob Stone", ""))));
    settle();
    list.mBinding.searchText.setText("0104");
    assertEquals(Arrays.asList(invite, ""), shown(list));
  }

  @Test
  public void aPhoneBookThatRefusesTheQueryDoesNotCrashTheApp() {
    List<Throwable> crashes = new ArrayList<>();
    // Errors RxJava cannot deliver land here instead of crashing, so the test can assert there
    // were none.
    RxJavaPlugins.setErrorHandler(crashes::add);
    Robolectric.setupContentProvider(Refusing.class, ContactsContract.AUTHORITY);
    ContactListActivity list = open();
    // Waits the whole second unless an error arrives sooner; reset afterwards so other tests get
    // the default handler.
    Host.waitFor(1000, () -> !crashes.isEmpty());
    RxJavaPlugins.reset();
    assertEquals(Collections.emptyList(), crashes);
    assertFalse(list.isFinishing());
  }

  /** Clicks call on the contact; returns sessions/<id>/push/<number> once the call screen opens. The peer then hangs up. */
  private Map<String, Object> call(ContactListActivity list, String name, String number) {
    // Offered as a call (an app user) rather than an invite.
    assertTrue(Host.waitFor(() -> row(list, name) != null
        && ((TextView) row(list, name).findViewById(R.id.action_button)).getText().length() == 0));
    row(list, name).findViewById(R.id.action_button).performClick();
    assertTrue(Host.waitFor(list::isFinishing));
    assertEquals(CallActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    Map<String, Object> sessions = (Map<String, Object>) Host.read("sessions");
    // Each call removes its session before returning, so exactly one session exists here.
    assertEquals(1, sessions.size());
    String id = sessions.keySet().iterator().next();
    Map<String, Object> push = (Map<String, Object>) Host.read("sessions/" + id + "/push/" + number);
    // Removing the session plays the peer hanging up.
    Host.db().child("sessions/" + id).removeValue(null);
    Host.idle();
    return push;
  }

  /**
   * Runs the main looper for a second. Each user match is published again after a 200 ms debounce,
   * and the rows read the shared map, so the full list can show before the last rebuild lands; a
   * rebuild after a search would show the whole list again.
   */
  private static void settle() {
    // The condition is never true, so this always runs the full second.
    Host.waitFor(1000, () -> false);
  }

  private ContactListActivity open() {
    return Robolectric.buildActivity(ContactListActivity.class).setup().get();
  }

  /** Section headers and contact names in the list, top to bottom, after a layout pass. */
  private List<String> shown(ContactListActivity list) {
    Host.idle();
    View root = list.getWindow().getDecorView();
    // 720 by 2800 px is the qualifiers' 360 by 1400 dp at xhdpi's 2x, so every row gets laid out.
    root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 720, 2800);
    List<String> names = new ArrayList<>();
    RecyclerView rows = list.mBinding.contactsRecyclerView;
    for (int i = 0; i < rows.getChildCount(); i++) {
      View row = rows.getChildAt(i);
      // Header rows carry section_title; every other row carries contact_name.
      TextView text = row.findViewById(row.findViewById(R.id.section_title) != null ? R.id.section_title : R.id.contact_name);
      names.add(text.getText().toString());
    }
    return names;
  }

  private View row(ContactListActivity list, String name) {
    // Null means the row is not laid out yet, so callers wait on it.
    shown(list);
    RecyclerView rows = list.mBinding.contactsRecyclerView;
    for (int i = 0; i < rows.getChildCount(); i++) {
      TextView text = rows.getChildAt(i).findViewById(R.id.contact_name);
      if (text != null && text.getText().toString().equals(name)) {
        return rows.getChildAt(i);
      }
    }
    return null;
  }
}
