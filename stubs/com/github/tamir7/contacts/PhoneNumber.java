/* Stand-in for the tamir7 Contacts library: one phone number row of a contact. */
package com.github.tamir7.contacts;

public class PhoneNumber {
  private final String number;
  private final String normalizedNumber;

  PhoneNumber(String number, String normalizedNumber) {
    this.number = number;
    this.normalizedNumber = normalizedNumber;
  }

  public String getNumber() {
    return number;
  }

  public String getNormalizedNumber() {
    return normalizedNumber;
  }

  @Override
  public String toString() {
    return number;
  }
}
