/*
 * Holds one contact's name, photo URI, display and normalized phone numbers, an app-user flag and
 * a position in a recent-contacts list. Initials are built on first request and then cached.
 */
package com.selnevio.kahuna.data;

import timber.log.Timber;

public class ContactWrapper {
    /**
     * False from construction until markAsTbUser sets it; nothing in this class sets it back.
     */
    private boolean isTbUser = false;
    private String displayName;
    private String photoUri;
    private String displayPhoneNumber;
    private String normalizedPhoneNumber;
    //index of this contact in the recent contacts list
    private int indexRecent;
    private String nameInitials;

    public ContactWrapper(String name, String normalizedPhone, String number, String photoUri) {
        this.normalizedPhoneNumber = normalizedPhone;
        this.displayName = name;
        this.displayPhoneNumber = number;
        this.photoUri = photoUri;
    }

    public void setIndexRecent(int index) {
        this.indexRecent = index;
    }

    public boolean isSelnevioUser() {
        return isTbUser;
    }

    public void markAsTbUser(){
        isTbUser = true;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public int getRecentIndex() {
        return indexRecent;
    }

    public String getNormalizedPhoneNumber() {
        return normalizedPhoneNumber;
    }

    public String getDisplayPhoneNumber() {
        return displayPhoneNumber;
    }

    /**
     * Splits the trimmed, upper-cased name on runs of spaces: "ann  lee" gives "AL", the single
     * word "bo" gives "BO", and "x" gives "X". A null name throws inside the try, which logs it
     * and returns null, so the work is tried again on the next call.
     */
    public String getInitials() {
        if(nameInitials == null){
            try {
                String[] parts = displayName.trim().toUpperCase().split(" +");
                if (parts.length > 1) {
                    nameInitials = "" + parts[0].charAt(0) + parts[1].charAt(0);
                } else if (parts[0].length() > 1) {
                    nameInitials = parts[0].substring(0, 2);
                } else {
                    nameInitials = parts[0];
                }
            } catch (Exception e) {
                Timber.d("Error getting Initials for %s", displayName);
            }
        }

        return nameInitials;
    }
}
