/*
 * Holds one address-book contact as a name, an id, a list of PhoneNumber objects and an optional
 * photo as bytes. Contacts sort by name, then by id, then by their numbers, and count as equal
 * when the name matches and both hold the same set of numbers. A contact is treated as an app
 * contact when any of its numbers carries the app-number flag, which is set on the number from
 * outside. Both this class and PhoneNumber are Serializable so that whole contacts can be
 * serialized.
 */
package com.solredex.phone.contacts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class PhoneContact implements Serializable, Comparable<PhoneContact> {
    private String fullName = null;
    /**
     * Starts empty, but the setter can replace it with any list, null included; equals handles
     * null lists.
     */
    private List<PhoneNumber> numberList = new ArrayList<>();
    private String contactId = null;
    /**
     * Raw image bytes; null when the contact has no photo.
     */
    private byte[] headImage = null;

    /**
     * Orders by full name, then contact id, with null treated as empty, then by the number lists.
     * If the name and id match and both lists have the same size and hold the same numbers in any
     * order, the result is 0. If they hold different numbers, the first pair that differs by
     * position decides, using PhoneNumber's order of normalized digits.
     */
    @Override
    public int compareTo(PhoneContact o) {
        String myStr = this.getFullName() != null ? this.getFullName() : "";
        String hisStr = o.getFullName() != null ? o.getFullName() : "";
        if (myStr.equals(hisStr)) {
            myStr = this.getContactId() != null ? this.getContactId() : "";
            hisStr = o.getContactId() != null ? o.getContactId() : "";
            if (myStr.equals(hisStr)) {
                List<PhoneNumber> myNumberList = this.getPhoneNumbers();
                List<PhoneNumber> hisNumberList = o.getPhoneNumbers();
                if (myNumberList.size() == hisNumberList.size() && myNumberList.size() > 0) {
                    if (!myNumberList.containsAll(hisNumberList) || !hisNumberList.containsAll(myNumberList)) {
                        for (int i = 0; i < myNumberList.size(); i++) {
                            int numberCmpResult = myNumberList.get(i).compareTo(hisNumberList.get(i));
                            if (numberCmpResult != 0) {
                                return numberCmpResult;
                            }
                        }
                    }
                } else {
                    // Lists of different sizes sort the shorter first; two empty lists compare as
                    // equal.
                    return Integer.compare(myNumberList.size(), hisNumberList.size());
                }
            }
        } else {
            return myStr.compareTo(hisStr);
        }
        // Reached with myStr and hisStr holding the contact ids, so unequal ids decide here and
        // equal ones give 0.
        return myStr.compareTo(hisStr);
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.numberList = phoneNumbers;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return this.numberList;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * Any one number with the app-number flag is enough.
     */
    public boolean isSolredexContact() {
        if (numberList.size() == 0) {
            return false;
        }
        Iterator<PhoneNumber> it = this.numberList.iterator();
        while (it.hasNext()) {
            PhoneNumber number = it.next();
            if (number.isAppNumber()) {
                return true;
            }
        }
        return false;
    }

    public byte[] getHeadImage() {
        return headImage;
    }

    /**
     * Stores the given array itself; getHeadImage returns that same array.
     */
    public void setHeadImageByte(byte[] headImage) {
        this.headImage = headImage;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PhoneContact contact = (PhoneContact) obj;
        // Two contacts are equal when their full names match (both may be null) and they hold the
        // same set of numbers in lists of the same size, with order ignored.
        if (numberList == null && contact.numberList == null) {
            return Objects.equals(fullName, contact.fullName) ? true : false;
        }
        if (numberList == null || contact.numberList == null) {
            return false;
        }
        if (Objects.equals(fullName, contact.fullName)) {
            // Checked in both directions, so [A, A] and [A, B] differ whichever side is asked.
            if (numberList.size() != contact.numberList.size()) {
                return false;
            }
            if (!numberList.containsAll(contact.numberList)) {
                return false;
            }
            for (PhoneNumber number : numberList) {
                if (!contact.numberList.contains(number)) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /** From the full name alone, which equal contacts share. */
    @Override
    public int hashCode() {
        return Objects.hashCode(fullName);
    }
}
