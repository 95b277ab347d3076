/* Stand-in for the tamir7 Contacts library: one phone-book contact with its phone numbers. */
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.List;

public class Contact {
  public enum Field {
    ContactId, DisplayName, PhoneNumber, PhoneNormalizedNumber, Email, PhotoUri
  }

  private final long id;
  private final String displayName;
  private final String photoUri;
  final List<PhoneNumber> phoneNumbers = new ArrayList<>();

  Contact(long id, String displayName, String photoUri) {
    this.id = id;
    this.displayName = displayName;
    this.photoUri = photoUri;
  }

  public Long getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getPhotoUri() {
    return photoUri;
  }

  public List<PhoneNumber> getPhoneNumbers() {
    return phoneNumbers;
  }

  @Override
  public String toString() {
    return displayName + " " + phoneNumbers;
  }
}
