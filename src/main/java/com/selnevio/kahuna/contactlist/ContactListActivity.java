/*
 * Shows the device's contacts in three sections of one RecyclerView (recent app users, all app
 * users, and contacts to invite), filters them as the user types in the search box, and starts a
 * call or an invite share from a row. onResume asks ContactManager for contacts and subscribes to
 * its published map, rebuilding all three lists on the main thread on each emission. onPause
 * disposes that subscription. The sections receive this activity as their ContactsViewInterface,
 * whose click methods below open a call or a share chooser. A binding flag set during call setup
 * makes back navigation do nothing.
 */
package com.selnevio.kahuna.contactlist;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.selnevio.kahuna.R;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.call.CallActivity;
import com.selnevio.kahuna.data.ContactWrapper;
import com.selnevio.kahuna.databinding.ActivityContactListBinding;
import com.selnevio.kahuna.di.Injector;
import com.selnevio.kahuna.util.AnalyticsEventTracker;
import com.selnevio.kahuna.util.Constants;
import com.selnevio.kahuna.util.EnforcePreconditionsActivity;
import com.selnevio.kahuna.util.Permissions;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import timber.log.Timber;

public class ContactListActivity extends EnforcePreconditionsActivity implements ContactsViewInterface {

    /**
     * The three sections are created in onCreate and refilled on each contact emission. The order
     * in which onCreate adds them to the adapter fixes their order on screen.
     */
    private ContactsSection invitableSection;
    private ContactsSection recentSection;
    private ContactsSection contactsSection;
    private SectionedRecyclerViewAdapter sectionedRecyclerViewAdapter;
    /**
     * Subscription to ContactManager's contact map. It is opened in onResume and disposed in
     * onPause, so updates stop while the screen is not in the foreground.
     */
    private Disposable contactSubscription;
    /**
     * Screen name sent to analytics on every resume.
     */
    private static final String SCREEN_NAME = "ContactListScreen";

    ActivityContactListBinding mBinding;

    @Inject ContactManager contactManager;
    @Inject ApplicationAccess applicationAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before any use of contactManager or applicationAccess, and onResume
        // relies on both being set.
        Injector.INSTANCE.getAppComponent().inject(this);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_contact_list);
        // Passes this activity as the layout's handlers object, so the layout's bindings can call
        // the public handler methods here.
        mBinding.setHandlers(this);
        // Each section starts with an empty list and is filled only when the contact subscription
        // in onResume delivers.
        invitableSection = new ContactsSection(this, new ArrayList<>(), getString(R.string.invite_section_text), this);
        contactsSection = new ContactsSection(this, new ArrayList<>(), getString(R.string.tb_contacts_section_text), this);

        recentSection = new ContactsSection(this, new ArrayList<>(), getString(R.string.recent_contact_section_text), this);
        sectionedRecyclerViewAdapter = new SectionedRecyclerViewAdapter();
        // Sections are added as recent, app users, invitable, and that is the order they appear in
        // the list.
        sectionedRecyclerViewAdapter.addSection(recentSection);
        sectionedRecyclerViewAdapter.addSection(contactsSection);
        sectionedRecyclerViewAdapter.addSection(invitableSection);
        mBinding.contactsRecyclerView.setAdapter(sectionedRecyclerViewAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mBinding.contactsRecyclerView.setLayoutManager(layoutManager);
        // The invite suggestion stays hidden until a contact update shows there are no app users.
        mBinding.setShowInviteSuggest(false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // MULTIPLY tints both search bar icons with the secondary dark color.
        mBinding.searchIcon.getDrawable()
                .setColorFilter(getResources().getColor(R.color.colorSecondaryDark2), PorterDuff.Mode.MULTIPLY);
        mBinding.cancelIcon.getDrawable()
                .setColorFilter(getResources().getColor(R.color.colorSecondaryDark2), PorterDuff.Mode.MULTIPLY);
        mBinding.searchText.addTextChangedListener(onSearchTextChanged());
        // Tells the layout whether the device runs below Lollipop (API 21).
        mBinding.setIsPreLollipop(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Clearing the text fires the TextWatcher with an empty string, which reapplies the filter to
     * every filterable section.
     */
    public void onSearchCancelClicked(View v) {
        mBinding.searchText.setText("");

    }

    /**
     * The field is focused first so the soft keyboard opens attached to it. SHOW_IMPLICIT marks
     * the request as not explicitly made by the user.
     */
    public void onSearchClicked(View v) {
        mBinding.searchText.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mBinding.searchText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only onTextChanged does work; the other two callbacks are empty.
     */
    public TextWatcher onSearchTextChanged() {

        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (sectionedRecyclerViewAdapter != null) {
                    // Every section in the adapter that implements FilterableSection gets the full
                    // current query, not just the changed characters. Then one
                    // notifyDataSetChanged redraws all sections, because their item counts may
                    // have changed.
                    for (Section section : sectionedRecyclerViewAdapter.getSectionsMap().values()) {
                        if (section instanceof FilterableSection) {
                            ((FilterableSection) section).filter(s.toString());
                        }
                    }
                    sectionedRecyclerViewAdapter.notifyDataSetChanged();
                }
            }

            public void afterTextChanged(Editable s) {

            }

        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar's up arrow is handled. It goes through onBackPressed, so the session
        // check applies, and the event still reaches the superclass afterwards.
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsEventTracker.screen(this, SCREEN_NAME);
        // Contacts are loaded and shown only while all required permissions are granted; otherwise
        // the sections keep whatever they held.
        if (Permissions.hasPermissions(this, Constants.REQUIRED_PERMISSIONS)) {
            // Triggers ContactManager's phone book read. That manager accepts only its first poll,
            // so later resumes just resubscribe to the map it already published.
            contactManager.getContacts();
            // debounce(200 ms) collapses bursts. Each app user found republishes the whole map, so
            // three matches arriving 50 ms apart lead to one rebuild 200 ms after the last.
            // Because the source replays its latest map, a resumed screen is refilled without a
            // new read.
            contactSubscription = contactManager.phoneBookContacts.debounce(200, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(contacts -> {
                        Timber.d("Loading contacts size %d, from thread %s ", contacts.size(), Thread.currentThread().getName());
                        // All three lists are rebuilt from scratch on every emission rather than
                        // patched.
                        ArrayList<ContactWrapper> contactList = new ArrayList<>();
                        ArrayList<ContactWrapper> invitableList = new ArrayList<>();
                        ArrayList<ContactWrapper> recentList = new ArrayList<>();
                        for (Map.Entry<String, ContactWrapper> entry : contacts.entrySet()) {
                            // Only contacts with a normalized number can be looked up in the
                            // recent list. App users with a stored recent position get that
                            // position copied onto the wrapper for sorting.
                            if (entry.getValue().getNormalizedPhoneNumber() != null) {
                                int index = contactManager.getRecentIndex(entry.getValue().getNormalizedPhoneNumber());
                                if (entry.getValue().isSelnevioUser() && index >= 0) {
                                    entry.getValue().setIndexRecent(index);
                                    recentList.add(entry.getValue());
                                }
                            }
                        }
                        // Sorting puts the lowest recent index first, so indexes 2, 0, 1 come out
                        // as 0, 1, 2.
                        Collections.sort(recentList, ContactManager.contactsComparator);
                        // This second pass splits every contact by the app-user flag, so a recent
                        // contact also appears in the app-user section. Both lists keep the map's
                        // insertion order.
                        for (Map.Entry<String, ContactWrapper> entry : contacts.entrySet()) {
                            if (entry.getValue().isSelnevioUser()) {
                                contactList.add(entry.getValue());
                            } else {
                                invitableList.add(entry.getValue());
                            }
                        }
                        contactsSection.updateContactList(contactList);
                        invitableSection.updateContactList(invitableList);
                        recentSection.updateContactList(recentList);
                        // A single notify after all three updates refreshes the whole list at
                        // once.
                        sectionedRecyclerViewAdapter.notifyDataSetChanged();
                        // Show invite suggestion if there are no Selnevio contacts
                        if (contactsSection.getContentItemsTotal() < 1) {
                            mBinding.setShowInviteSuggest(true);
                        } else {
                            mBinding.setShowInviteSuggest(false);
                        }
                    });
        }
    }

    @Override
    protected void onPause() {
        // Disposing here pairs with the subscribe in onResume, so each resume holds at most one
        // live subscription. The null check covers a resume that happened without permissions.
        if (contactSubscription != null && !contactSubscription.isDisposed()) {
            contactSubscription.dispose();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While the binding marks a call session as being set up, back presses are ignored,
        // including the toolbar up arrow.
        if (!mBinding.getSessionActive()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onContactClicked(String number) {
        Timber.d("onContactClicked : " + number);
    }

    /**
     * Ignores empty numbers and clicks made while ApplicationAccess already reports a session. The
     * binding flag is set before createSession so back is blocked during setup. On success this
     * screen closes and CallActivity opens. On failure a toast is shown, the session is removed
     * and the flag is cleared so the user can try again.
     */
    @Override
    public void onCallClicked(@NonNull String normalizedPhoneNumber) {
        Timber.d("onCallClicked : " + normalizedPhoneNumber);
        if (!normalizedPhoneNumber.isEmpty()) {
            if (!applicationAccess.isSessionActive()) {
                Timber.d("start create session ");
                mBinding.setSessionActive(true);
                applicationAccess.createSession(normalizedPhoneNumber).subscribe(
                        aBool -> {
                            finish();
                            startActivity(new Intent(ContactListActivity.this, CallActivity.class));
                        },
                        throwable -> {
                            Toast.makeText(
                                    ContactListActivity.this,
                                    getString(R.string.could_not_set_up_call),
                                    Toast.LENGTH_SHORT).show();
                            applicationAccess.removeSession();
                            mBinding.setSessionActive(false);
                        });
            } else {
                Timber.d("Should not create session, there is one active already ");
            }
        } else {
            Timber.e("phoneNumber is empty");
        }
    }

    /**
     * Opens a share chooser for any app that accepts plain text, with the subject, body and
     * chooser title taken from string resources.
     */
    @Override
    public void onInviteClicked(String number) {
        Timber.d("onInviteClicked : " + number);
        Intent inviteIntent = new Intent(Intent.ACTION_SEND);
        inviteIntent.setType("text/plain");
        inviteIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
        inviteIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_link));
        startActivity(Intent.createChooser(inviteIntent, getString(R.string.invite_dialog_title)));
    }

}
