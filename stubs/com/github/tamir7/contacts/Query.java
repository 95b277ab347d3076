/* Stand-in for the tamir7 Contacts library: reads the phone rows of ContactsContract
 * (CommonDataKinds.Phone.CONTENT_URI), applies the conditions to each row and groups the kept rows
 * into contacts. */
package com.github.tamir7.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
  private static final String[] PROJECTION = {
    Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NORMALIZED_NUMBER, Phone.PHOTO_URI
  };

  private final Context context;
  private final List<Object[]> conditions = new ArrayList<>();
  private boolean hasPhoneNumber;

  Query(Context context) {
    this.context = context;
  }

  public Query hasPhoneNumber() {
    hasPhoneNumber = true;
    return this;
  }

  public Query whereEqualTo(Contact.Field field, Object value) {
    conditions.add(new Object[] {field, value, true});
    return this;
  }

  public Query whereNotEqualTo(Contact.Field field, Object value) {
    conditions.add(new Object[] {field, value, false});
    return this;
  }

  /** All fields this stand-in knows are always read. */
  public Query include(Contact.Field... fields) {
    return this;
  }

  public List<Contact> find() {
    Map<Long, Contact> contacts = new LinkedHashMap<>();
    // Only phone rows are read, so a contact with no phone number is never returned even without
    // hasPhoneNumber(), unlike the library, which queries all contacts.
    Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION, null, null, null);
    if (c == null) {
      return new ArrayList<>();
    }
    try {
      while (c.moveToNext()) {
        long id = c.getLong(c.getColumnIndex(Phone.CONTACT_ID));
        String name = string(c, Phone.DISPLAY_NAME);
        String number = string(c, Phone.NUMBER);
        String normalized = string(c, Phone.NORMALIZED_NUMBER);
        String photo = string(c, Phone.PHOTO_URI);
        if ((hasPhoneNumber && TextUtils.isEmpty(number)) || !matches(id, name, number, normalized, photo)) {
          continue;
        }
        Contact contact = contacts.get(id);
        if (contact == null) {
          contact = new Contact(id, name, photo);
          contacts.put(id, contact);
        }
        contact.phoneNumbers.add(new PhoneNumber(number, normalized));
      }
    } finally {
      c.close();
    }
    return new ArrayList<>(contacts.values());
  }

  private boolean matches(long id, String name, String number, String normalized, String photo) {
    for (Object[] condition : conditions) {
      Object actual;
      switch ((Contact.Field) condition[0]) {
        case ContactId: actual = String.valueOf(id); break;
        case DisplayName: actual = name; break;
        case PhoneNumber: actual = number; break;
        case PhoneNormalizedNumber: actual = normalized; break;
        case PhotoUri: actual = photo; break;
        // Conditions on Email are skipped here, so whereEqualTo(Email, x) keeps every row, where
        // the library filters on the address.
        default: continue;
      }
      String wanted = condition[1] == null ? null : condition[1].toString();
      boolean equal = wanted == null ? actual == null : wanted.equals(actual);
      if (equal != (Boolean) condition[2]) {
        return false;
      }
    }
    return true;
  }

  private static String string(Cursor c, String column) {
    int index = c.getColumnIndex(column);
    return index < 0 || c.isNull(index) ? null : c.getString(index);
  }
}
