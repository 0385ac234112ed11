/*
 * Callback fired when the contact data has been updated.
 */
package com.solredex.phone.contacts;

public interface ContactsUpdatedListener {
    void onContactsUpdated();
}
