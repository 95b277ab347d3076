/*
 * Records a normalized phone number with a use count, starting at 1, and the time the record was
 * made. Two records are equal when their numbers match, ignoring case. Sorting orders records by
 * count, then time, then number, all descending.
 */
package com.selnevio.kahuna.contactlist;

import android.support.annotation.NonNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecentContact implements Comparable<RecentContact>{
    private String phoneNumber;
    private Date timeStamp;
    public int count;

    public RecentContact(String normalizedPhone) {
        this.phoneNumber = normalizedPhone;
        this.timeStamp = new Date();
        this.count = 1;
    }

    @Override
    public boolean equals(Object other) {
        if(other == null || ((RecentContact)other).phoneNumber == null) {
            return false;
        }
        return ((RecentContact)other).phoneNumber.equalsIgnoreCase(this.phoneNumber);
    }

    @Override
    public int compareTo(@NonNull RecentContact o) {
        // A negative result puts this record first. With count 5 here and 2 in o, 2 - 5 = -3, so
        // the more used record sorts ahead. Equal counts fall back to the newer time, then to the
        // larger number.
        if(o.count != this.count)
            return o.count - this.count;
        //if counts are same, order by time
        if (o.timeStamp.compareTo(this.timeStamp) != 0)
            return o.timeStamp.compareTo(this.timeStamp);
        //if times are also the same, order by number
        return o.phoneNumber.compareTo(this.phoneNumber);
    }

    @Override
    public String toString() {
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

        return "RecentContact " + phoneNumber + " with " + count + " by " + df.format(timeStamp);
    }
}
