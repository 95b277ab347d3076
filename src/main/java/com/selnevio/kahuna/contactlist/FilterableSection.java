/*
 * Lets a section narrow the items it shows to those matching a text query.
 */
package com.selnevio.kahuna.contactlist;

public interface FilterableSection {
    public void filter(String query);
}
