/*
 * Reads the device's contact data on a background thread and groups the raw rows by contact id
 * into PhoneContact objects holding a name, a photo and phone numbers. It sorts them by the pinyin
 * of the full name. Back on the main thread it sends the distinct normalized numbers, with a
 * signature, to a server query that marks which numbers belong to app users. It then publishes the
 * contacts and numbers to ContactsManager and notifies every registered listener.
 * AsyncContactsData carries the results from doInBackground to onPostExecute, following the usual
 * AsyncTask order of onPreExecute, doInBackground, onPostExecute.
 */
package com.solredex.phone.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.solredex.phone.LinphoneManager;
import com.solredex.phone.rest.HttpHandler;
import com.solredex.phone.rest.HttpTransformer;
import com.solredex.phone.utils.ChineseStrUtils;
import com.solredex.phone.utils.MD5Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.linphone.core.tools.Log;

import rx.Subscriber;
import rx.Subscription;

class AsyncContactsLoader extends AsyncTask<Void, Void, AsyncContactsLoader.AsyncContactsData> {


    /**
     * Holds the server query started in onPostExecute, so an earlier one still in flight can be
     * unsubscribed before a new one starts.
     */
    private Subscription subscription;
    private Context mContext;

    public AsyncContactsLoader(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        Log.i("[Contacts Manager] Synchronization started");
        LinphoneManager.getCore().getFriendsLists();
    }

    @Override
    protected AsyncContactsData doInBackground(Void... params) {

        Log.i("[Contacts Manager] Background synchronization started");
        String contactId;

        AsyncContactsData data = new AsyncContactsData();
        HashMap<String, PhoneContact> contactsMap = new HashMap<>();
        // Without read access nothing is queried, so data stays empty and onPostExecute publishes
        // empty lists without making a request.
        if (ContactsManager.getInstance().hasReadContactsAccess()) {
            //The URI of all data that links everything else together
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                    ContactsContract.CommonDataKinds.Photo.PHOTO
            };
            // No selection is given, so every data row of every kind comes back, and one contact
            // spans several rows that differ by MIMETYPE.
            Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        // If the id can't be read, the row is skipped by the check below rather
                        // than aborting the whole load.
                        contactId = cursor.getString(0);
                    } catch (Exception e) {
                        contactId = null;
                        e.printStackTrace();
                    }
                    PhoneContact phoneContact;
                    if (contactId != null && !"".equals(contactId)) {
                        // Merges all rows sharing a contact id into one PhoneContact, so its name,
                        // photo and numbers come from different rows.
                        if (contactsMap.containsKey(contactId)) {
                            // Found in contacts map !
                            phoneContact = contactsMap.get(contactId);
                        } else {
                            // Create and add contact in contacts map
                            phoneContact = new PhoneContact();
                            phoneContact.setContactId(contactId);
                            contactsMap.put(contactId, phoneContact);
                        }

                        // Column indexes follow the projection order: 0 contact id, 1 mimetype, 2
                        // number, 4 photo.
                        String mime = cursor.getString(1);
                        switch (mime) {
                            case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                                byte[] photo = cursor.getBlob(4);
                                if (photo != null && photo.length > 0) {
                                    phoneContact.setHeadImageByte(photo);
                                }
                                break;
                            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                                String phoneNumber = cursor.getString(2);
                                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                                    List<PhoneNumber> phoneNumbers = phoneContact.getPhoneNumbers();
                                    PhoneNumber number = new PhoneNumber(phoneNumber);
                                    // Duplicate detection relies on PhoneNumber equality. A number
                                    // repeated within one contact is stored once, but the same
                                    // number under two contacts is added to data.numbers twice.
                                    if (!phoneNumbers.contains(number)) {
                                        phoneNumbers.add(number);
                                        data.numbers.add(number.getNormalizedNumber());
                                    }
                                }
                                break;
                            case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                                // Reads column 2 for the name because Phone.NUMBER and
                                // StructuredName.DISPLAY_NAME are both the generic data1 column.
                                String displayName = cursor.getString(2);
                                if (displayName != null && !displayName.isEmpty()) {
                                    phoneContact.setFullName(displayName);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                cursor.close();
            }

            // Keeps a contact only if it has a name or at least one number, so a contact with just
            // a photo is dropped.
            for (PhoneContact value : contactsMap.values()) {
                if (value.getFullName() != null) {
                    data.contacts.add(value);
                } else if (value.getPhoneNumbers() != null && value.getPhoneNumbers().size() > 0) {
                    data.contacts.add(value);
                }
            }
        }

        // Contacts without a name compare as the empty string and so sort before all named ones.
        // For example, a nameless contact, then one whose pinyin is "li", then one with "wang".
        Collections.sort(data.contacts, new Comparator<PhoneContact>() {
            @Override
            public int compare(PhoneContact lhs, PhoneContact rhs) {
                String rhsL = (rhs != null && rhs.getFullName() != null)
                        ? ChineseStrUtils.getStringPinYin(rhs.getFullName()) : "";
                String lhsL = (lhs != null && lhs.getFullName() != null)
                        ? ChineseStrUtils.getStringPinYin(lhs.getFullName()) : "";
                return lhsL.compareTo(rhsL);
            }

            @Override
            public boolean equals(Object object) {
                return false;
            }
        });

        Log.i("[Contacts Manager] Background synchronization finished");
        return data;
    }

    /**
     * Runs on the main thread. If no numbers were collected, no request is made, and if the
     * request fails, there is no answer: either way the contacts are published as they are, none
     * of them an app user.
     */
    @Override
    protected void onPostExecute(final AsyncContactsData data) {
        String sign;
        String user = "solredex";
        String allNumbers = getAllNumbers(data.numbers);
        // Empty only when no numbers were collected at all, since getAllNumbers returns "" only
        // for an empty list.
        if (allNumbers.isEmpty()) {
            ContactsManager.getInstance().setContacts(data.contacts);
            ContactsManager.getInstance().setNumbers(data.numbers);
            for (ContactsUpdatedListener contactsListener : ContactsManager.getInstance().getContactsListeners()) {
                contactsListener.onContactsUpdated();
            }
            return;
        }
        // The signature is computed over exactly the joined string that is sent as the numbers
        // parameter.
        sign = MD5Utils.getSign(allNumbers);
        if (subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        subscription = HttpHandler.getInstance().getRequest().queryUser(user, allNumbers, sign)
                .compose(new HttpTransformer<List<String>>())
                .subscribe(new Subscriber<List<String>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // No manager once the Linphone context was destroyed during the request.
                        if (ContactsManager.getInstance() == null) {
                            return;
                        }
                        ContactsManager.getInstance().setContacts(data.contacts);
                        ContactsManager.getInstance().setNumbers(data.numbers);
                        for (ContactsUpdatedListener contactsListener : ContactsManager.getInstance().getContactsListeners()) {
                            contactsListener.onContactsUpdated();
                        }
                    }

                    @Override
                    public void onNext(List<String> appNumbers) {

                        for (PhoneContact phoneContact : data.contacts) {
                            for (PhoneNumber phoneNumber : phoneContact.getPhoneNumbers()) {
                                // Matching is an exact string comparison between the server's list
                                // and each stored normalized number, and every number gets its
                                // flag set either way.
                                boolean isAppNumber = appNumbers.contains(phoneNumber.getNormalizedNumber());
                                phoneNumber.setIsAppNumber(isAppNumber);
                            }
                        }
                        // Contacts are published only after every number has its app flag, so
                        // listeners never see a half-marked list.
                        ContactsManager.getInstance().setContacts(data.contacts);
                        ContactsManager.getInstance().setNumbers(data.numbers);

                        //notify
                        List<ContactsUpdatedListener> contactsListeners = ContactsManager.getInstance().getContactsListeners();
                        for (ContactsUpdatedListener contactsListener : contactsListeners) {
                            contactsListener.onContactsUpdated();
                        }
                    }
                });
    }
    /**
     * Removes duplicates through a HashSet and joins the rest with ";". For example, ["111",
     * "222", "111"] gives "111;222" or "222;111", because HashSet order is unspecified.
     */
    private String getAllNumbers(List<String> numbers) {
        StringBuilder builder = new StringBuilder();
        List<String> distinctNumbers = new ArrayList<>(new HashSet<>(numbers));
        for (String s : distinctNumbers) {
            builder.append(s);
            builder.append(";");
        }
        String temp = builder.toString();
        if (!temp.isEmpty()) {
            // The builder and temp have the same length here, so this drops only the trailing
            // separator.
            builder = new StringBuilder(temp.substring(0, builder.length() - 1));
        }
        return builder.toString();
    }
    /**
     * Passes the results from doInBackground to onPostExecute. contacts is already sorted, and
     * numbers holds normalized numbers in row order, possibly repeated across contacts.
     */
    static class AsyncContactsData {
        final List<PhoneContact> contacts = new ArrayList<>();
        final List<String> numbers = new ArrayList<>();
    }
}
