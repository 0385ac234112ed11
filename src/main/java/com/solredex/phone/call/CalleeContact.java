/*
 * Holds one contact's name, id, phone number and head image bytes, and is serializable. Contacts
 * order by full name, then contact id, then phone number. Null names and ids compare as empty
 * strings, while the phone number comparison and isSolredexContact both call into PhoneNumber and
 * need it set.
 */
package com.solredex.phone.call;

import com.solredex.phone.contacts.PhoneNumber;

import java.io.Serializable;

public class CalleeContact implements Serializable, Comparable<CalleeContact> {
    private String fullName = null;

    // 电话号码
    private PhoneNumber phoneNumber = null;

    private String contactId = null;

    private byte[] headImage = null;

    @Override
    public int compareTo(CalleeContact calleeContact) {
        // e.g. names "Ann" and null compare as "Ann" and "", so the contact without a name sorts
        // first.
        String previousName = this.getFullName() != null ? this.getFullName() : "";
        String nextName = calleeContact.getFullName() != null ? calleeContact.getFullName() : "";
        if (previousName.equals(nextName)) {
            previousName = this.getContactId() != null ? this.getContactId() : "";
            nextName = calleeContact.getContactId() != null ? calleeContact.getContactId() : "";
            if (previousName.equals(nextName)) {
                // Reached only when both name and id match; the call is made on this contact's
                // phone number, so it must not be null.
                return this.getPhoneNumber().compareTo(calleeContact.getPhoneNumber());
            }
            return previousName.compareTo(nextName);
        }
        return previousName.compareTo(nextName);

    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }



    public void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * Delegates to the phone number's own app-number check, so a phone number must be set first.
     */
    public boolean isSolredexContact() {
        return phoneNumber.isAppNumber();
    }

    public byte[] getHeadImage() {
        return headImage;
    }

    /**
     * Stores the given array as is; getHeadImage returns that same array.
     */
    public void setHeadImageByte(byte[] headImage) {
        this.headImage = headImage;
    }
}
