/*
 * Receives taps from contact rows: a call, an invite or the row itself.
 */
package com.selnevio.kahuna.contactlist;

public interface ContactsViewInterface {
    public void onCallClicked(String normalizedPhoneNumber);
    public void onInviteClicked(String number);
    public void onContactClicked(String number);
}
