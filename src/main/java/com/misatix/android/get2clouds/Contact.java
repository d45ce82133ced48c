/*
 * Holds one contact or group row (display name, phone number, user id, rating and selection state)
 * and orders rows by display name.
 */
package com.misatix.android.get2clouds;

public class Contact implements Comparable<Contact> {
    public String displayName;
    public String phoneNumber;
    public String userId;
    public boolean blocked;
    public boolean isGroup;
    public int sharedCloudState;
    public float rating;
    public boolean checked;

    /**
     * sharedCloudState starts at -1, which ContactAdapter treats as a normal contact, and checked
     * starts unselected.
     */
    public Contact(String displayName, String phoneNumber, String userId, boolean blocked, boolean isGroup, float rating) {
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.userId = userId;
        this.blocked = blocked;
        this.isGroup = isGroup;
        this.sharedCloudState=-1 /*= keine SharedCloud*/ ;
        this.rating=rating;
        checked=false;
    }

    @Override
    public int compareTo(Contact contact) {
        if (displayName==null) {
            if (contact.displayName==null)
                return 0; // gleich
            else
                return -1; // displayName ist lexikalisch kleiner
        }

        if (contact.displayName==null)
            return 1; // displayName ist lexikalisch größer

        return displayName.compareToIgnoreCase(contact.displayName);
    }
}
