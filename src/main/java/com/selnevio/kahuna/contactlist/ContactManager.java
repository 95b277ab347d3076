/*
 * Reads the device phone book once, on a background thread, into a map keyed by normalized phone
 * number, and publishes that map through a BehaviorSubject. It then checks each key against the
 * Firebase Realtime Database user path, republishing the same map each time a key turns out to be
 * an app user. getContacts drives the read by emitting on poll, and the constructor's subscription
 * to poll takes only its first value. Once every lookup has finished, the number of contacts and
 * of matched users is reported to analytics. The class also supplies the ordering used for the
 * recent list and finds a number's position in the recent-contact list kept in preferences.
 */
package com.selnevio.kahuna.contactlist;

import android.content.Context;

import com.github.pwittchen.prefser.library.rx2.Prefser;
import com.github.pwittchen.prefser.library.rx2.TypeToken;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.PhoneNumber;
import com.github.tamir7.contacts.Query;
import com.google.firebase.database.DataSnapshot;
import com.selnevio.kahuna.app.ApplicationAccess;
import com.selnevio.kahuna.data.ContactWrapper;
import com.selnevio.kahuna.util.AnalyticsEventTracker;
import com.selnevio.kahuna.util.Tuple;

import durdinapps.rxfirebase2.RxFirebaseDatabase;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import timber.log.Timber;

public class ContactManager {

  /**
   * Order: lower recent index, then app users, then display name (named first), then normalized
   * number. For example, recent indexes 0 and 2 put the contact with 0 first.
   */
  public static Comparator<ContactWrapper> contactsComparator =
      (contact1, contact2) -> {
    if (contact1.getRecentIndex() != contact2.getRecentIndex()) {
        return contact2.getRecentIndex() > contact1.getRecentIndex() ? -1 : 1;
    }
    if (contact1.isSelnevioUser() != contact2.isSelnevioUser()) {
      return contact1.isSelnevioUser() ? -1 : 1;
    }
    // A contact with a name comes before one without.
    if (contact1.getDisplayName() != null) {
      return contact2.getDisplayName() == null
          ? -1 : contact1.getDisplayName().compareTo(contact2.getDisplayName());
    }
    if (contact2.getDisplayName() != null) {
      return 1;
    }

    // Reached only when neither contact has a display name; the normalized numbers are then
    // compared as strings.
    if (contact1.getNormalizedPhoneNumber() != null) {
      return contact1.getNormalizedPhoneNumber().compareTo(contact2.getNormalizedPhoneNumber());
    }

    return contact1.isSelnevioUser() ? -1 : 1;
  };

  /**
   * Matches any of the characters [ ] . # $, which the Firebase Realtime Database does not accept
   * in a key. Keys containing one are skipped before lookup.
   */
  private static final Pattern INVALID_PATH_REGEX = Pattern.compile("[\\[\\]\\.#$]");

  private final Context appContext;
  private final ApplicationAccess application;
  private final Prefser prefs;
  /**
   * Trigger for the phone book read. Its value is not used, only the fact that it emitted.
   */
  public BehaviorSubject<Boolean> poll = BehaviorSubject.create();
  /**
   * Holds the latest published map and replays it to each new subscriber, so a subscriber joining
   * after the read still gets the current contacts.
   */
  public BehaviorSubject<LinkedHashMap<String, ContactWrapper>> phoneBookContacts =
      BehaviorSubject.create();
  /**
   * This one map instance is filled and published every time, so earlier receivers also see later
   * user marks. Iteration follows first-insertion order from the query.
   */
  private LinkedHashMap<String, ContactWrapper> contactList = new LinkedHashMap<>();
  
  /**
   * Counts matched app users during the lookup. The total goes to analytics once all lookups
   * complete.
   */
  private volatile int contactsWhoAreUsers = 0;

  public ContactManager(Context context, ApplicationAccess app, Prefser aPrefs) {
    Timber.d("MD ContactManager " + this);
    appContext = context;
    application = app;
    prefs = aPrefs;
    // Subscribed at construction, so the read waits for the first getContacts. take(1) then
    // completes the subscription, so later polls do nothing here. observeOn(io) keeps the contacts
    // query off the caller's thread.
    poll.observeOn(Schedulers.io())
        .take(1)
        .subscribe(
            new Consumer<Boolean>() {
              @Override
              public void accept(Boolean b) throws Exception {

                Query q = Contacts.getQuery();
                q.hasPhoneNumber();

                // Without the signed-in number the read stops before querying. Because take(1) has
                // already used up the poll, no later poll restarts it.
                if (application.getPhoneNumber() == null) {
                  Timber.e("No authorized phone number");
                  return;
                }

                // Filters out the user's own number in both normalized and raw form, so it never
                // appears in the list.
                q.whereNotEqualTo(Contact.Field.PhoneNormalizedNumber, application.getPhoneNumber());
                q.whereNotEqualTo(Contact.Field.PhoneNumber, application.getPhoneNumber());

                // Only these columns are fetched from the contacts query.
                q.include(
                    Contact.Field.ContactId,
                    Contact.Field.DisplayName,
                    Contact.Field.PhoneNumber,
                    Contact.Field.PhoneNormalizedNumber,
                    Contact.Field.Email,
                    Contact.Field.PhotoUri);

                List<Contact> contacts = q.find();
                Timber.d(
                    "getContacts size %d, from thread %s",
                    contacts.size(), Thread.currentThread().getName());

                for (Contact contact : contacts) {
                  if (contact.getPhoneNumbers().size() > 0) {
                    for (PhoneNumber phoneNumber : contact.getPhoneNumbers()) {
                      // Numbers with no normalized form are skipped, since the normalized form is
                      // both the map key and the database child key.
                      if (phoneNumber.getNormalizedNumber() != null
                          && !phoneNumber.getNormalizedNumber().isEmpty()) {

                        // The first match wins: a number saved under two contacts keeps the name
                        // and photo of whichever contact the query returned first.
                        if (!contactList.keySet().contains(phoneNumber.getNormalizedNumber())) {
                          contactList.put(
                              phoneNumber.getNormalizedNumber(),
                              new ContactWrapper(
                                  contact.getDisplayName(),
                                  phoneNumber.getNormalizedNumber(),
                                  phoneNumber.getNumber(),
                                  contact.getPhotoUri()));
                        }
                      }
                    }
                  }
                }

                Timber.d("pendingContacts size %d ", contactList.size());

                // Publish
                phoneBookContacts.onNext(contactList);

                // Database lookups start only after the whole phone book is in the map, so every
                // key gets checked.
                getSelnevioUsers();
              }
            }, throwable -> Timber.e(throwable, "Reading the phone book failed"));
  }

  /**
   * True when the key has none of the forbidden characters; for example, a key containing '#'
   * returns false.
   */
  private static boolean isValidPathString(String pathString) {
    return !INVALID_PATH_REGEX.matcher(pathString).find();
  }

  /**
   * Queries all valid keys at once through flatMap, so lookups overlap and results arrive in
   * completion order, not map order. The analytics call waits until the last lookup finishes.
   */
  private void getSelnevioUsers() {
    Observable.fromIterable(contactList.entrySet())
        .filter(
            new Predicate<Map.Entry<String, ContactWrapper>>() {
              @Override
              public boolean test(Map.Entry<String, ContactWrapper> contact) throws Exception {
                return ContactManager.isValidPathString(contact.getKey());
              }
            })
        .flatMap(
            new Function<Map.Entry<String, ContactWrapper>, Observable<Tuple<String, DataSnapshot>>>() {
              @Override
              public Observable<Tuple<String, DataSnapshot>> apply(
                  Map.Entry<String, ContactWrapper> contact) throws Exception {
                return Observable.create(
                    new ObservableOnSubscribe<Tuple<String, DataSnapshot>>() {
                      @Override
                      public void subscribe(ObservableEmitter<Tuple<String, DataSnapshot>> result)
                          throws Exception {

                            // Each lookup emits only on success. On error it logs and completes
                            // without a value, so doOnComplete still fires for the batch.
                            RxFirebaseDatabase.observeSingleValueEvent(application
                              .getUserPath()
                              .child(contact.getKey()))
                            .subscribe(
                                new Consumer<DataSnapshot>() {
                                  @Override
                                  public void accept(DataSnapshot dataSnapshot) throws Exception {
                                    result.onNext(Tuple.of(contact.getKey(), dataSnapshot));
                                    result.onComplete();
                                  }
                                },
                                new Consumer<Throwable>() {
                                  @Override
                                  public void accept(Throwable throwable) throws Exception {
                                    Timber.e("MD No permission retrying Access RTDB " + throwable);
                                    result.onComplete();
                                  }
                                });
                      }
                    });
              }
            })
        .doOnComplete(
            new Action() {
              @Override
              public void run()
                  throws
                      Exception { // Only identify user here, because here is where we know all the
                // rest of the contacts imported
                AnalyticsEventTracker.identify(
                    appContext,
                    application.getPhoneNumber(),
                    contactList.size(),
                    contactsWhoAreUsers);
              }
            })
        .subscribe(
            new Consumer<Tuple<String, DataSnapshot>>() {
              @Override
              public void accept(Tuple<String, DataSnapshot> values)
                  throws Exception {
                // A non-null value means a record exists at the user path for this number. The
                // contact is then marked, counted and the whole map republished, giving one
                // emission per match.
                if (values.second.getValue() != null) {
                  ++contactsWhoAreUsers;
                  contactList.get(values.first).markAsTbUser();
                  phoneBookContacts.onNext(contactList);
                }
              }
            });
  }

  /**
   * Only the first call triggers a read, because the constructor's poll subscription takes one
   * value.
   */
  public void getContacts() {
    poll.onNext(true);
  }

  /**
   * Returns -1 for null or empty numbers and for numbers not stored. Otherwise it returns the
   * position in the list saved under "recentContact", matched with RecentContact's equals; for a
   * stored list of A then B, B gives 1. The list is read from preferences on every call, with an
   * empty list when nothing is stored.
   */
  public int getRecentIndex(String normalizedPhoneNumber) {
    if (normalizedPhoneNumber == null || normalizedPhoneNumber.isEmpty()) {
      return -1;
    }

    TypeToken<List<RecentContact>> typeToken = new TypeToken<List<RecentContact>>(){};
    List<RecentContact> currentList = prefs.get("recentContact", typeToken, new ArrayList<RecentContact>());
    return currentList.indexOf(new RecentContact(normalizedPhoneNumber));
  }

}
