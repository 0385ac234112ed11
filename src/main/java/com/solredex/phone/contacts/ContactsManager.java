package com.solredex.phone.contacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import org.linphone.core.tools.Log;
import org.linphone.mediastream.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device contacts and which of their numbers belong to app users (loaded by
 * AsyncContactsLoader), searched and looked up by number; listeners hear of each new load. As a
 * ContentObserver of the contacts it loads them again whenever they change.
 */
public class ContactsManager extends ContentObserver {
    public static final String SELECTED_PHONE_CONTACT = "selected_phone_contact";
    // 国内号码（去掉中继前缀 0 后）至少这么长才与国际号码的尾部比对
    private static final int MIN_NATIONAL_LENGTH = 6;

    private static ContactsManager sInstance;

    private final Context mContext;
    /**
     * Copy-on-write, so listeners may be added or removed while the list is being iterated.
     */
    private final List<ContactsUpdatedListener> mContactsUpdatedListeners = new CopyOnWriteArrayList<>();
    private List<PhoneContact> mContacts = new ArrayList<>();
    private List<String> mNumbers = new ArrayList<>();
    private boolean mObserving;

    public ContactsManager(Context context) {
        // A main-looper handler, so onChange, and with it each reload request, runs on the main
        // thread.
        super(new Handler(Looper.getMainLooper()));
        mContext = context;
        // LinphoneContext.start() registers this observer right after, on the same condition.
        mObserving = !Version.sdkAboveOrEqual(Build.VERSION_CODES.O) || hasReadContactsAccess();
        sInstance = this;
    }

    public static ContactsManager getInstance() {
        return sInstance;
    }

    public void destroy() {
        if (mObserving) mContext.getContentResolver().unregisterContentObserver(this);
        mObserving = false;
        mContactsUpdatedListeners.clear();
        // Clears the shared instance only if no newer ContactsManager has replaced it.
        if (sInstance == this) sInstance = null;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Every change, including one made by delete, starts a full reload.
        fetchContactsAsync();
    }

    public boolean hasReadContactsAccess() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Called once read access is granted: from then on changes to the contacts are followed. */
    public void enableContactsAccess() {
        if (mObserving) return;
        // True also reports changes to URIs below the contacts URI.
        mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
        mObserving = true;
    }

    public void initializeContactManager() {
        // Without read access nothing loads, and the lists keep their current contents, which are
        // empty at first.
        if (hasReadContactsAccess()) fetchContactsAsync();
    }

    public void fetchContactsAsync() {
        Log.i("[Contacts Manager] Loading the contacts in the background");
        new AsyncContactsLoader(mContext).execute();
    }

    /** Reads the contacts on the calling thread; which are app users is still asked in the background. */
    public void fetchContactsSync() {
        AsyncContactsLoader loader = new AsyncContactsLoader(mContext);
        // Runs the loader's steps directly, in the order AsyncTask would run them.
        loader.onPreExecute();
        loader.onPostExecute(loader.doInBackground());
    }

    public void setContacts(List<PhoneContact> contacts) {
        // Keeps the given list itself, not a copy.
        mContacts = contacts;
    }

    public List<PhoneContact> getContacts() {
        return mContacts;
    }

    public void setNumbers(List<String> numbers) {
        mNumbers = numbers;
    }

    /** The normalized numbers of all contacts. */
    public List<String> getNumbers() {
        return mNumbers;
    }

    public List<PhoneContact> getSolredexContacts() {
        List<PhoneContact> result = new ArrayList<>();
        for (PhoneContact contact : mContacts) {
            if (contact.isSolredexContact()) result.add(contact);
        }
        return result;
    }

    public List<PhoneContact> getContactsByInput(String input) {
        return filter(mContacts, input);
    }

    public List<PhoneContact> getSolredexContactsByInput(String input) {
        return filter(getSolredexContacts(), input);
    }

    /** Contacts whose name holds the input (any case), or one of whose numbers holds its digits. */
    private static List<PhoneContact> filter(List<PhoneContact> contacts, String input) {
        // Null input counts as empty, and an empty key matches every contact.
        String key = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        // E.g. "+44 20" gives "4420". A key with no digits, like "ann", never searches numbers.
        String digits = key.replaceAll("[^0-9]", "");
        List<PhoneContact> result = new ArrayList<>();
        for (PhoneContact contact : contacts) {
            String name = contact.getFullName();
            boolean match = key.isEmpty() || (name != null && name.toLowerCase(Locale.ROOT).contains(key));
            for (int i = 0; !match && !digits.isEmpty() && i < contact.getPhoneNumbers().size(); i++) {
                match = contact.getPhoneNumbers().get(i).getNormalizedNumber().contains(digits);
            }
            if (match) result.add(contact);
        }
        return result;
    }

    /**
     * The contact holding this number (digits, an optional "+"), or null. A number saved in
     * national form (0712 345 678) also matches the same number in international form
     * (254712345678).
     */
    public PhoneContact findContactFromPhoneNumber(String number) {
        if (number == null) return null;
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return null;
        PhoneContact nationalMatch = null;
        for (PhoneContact contact : mContacts) {
            for (PhoneNumber phoneNumber : contact.getPhoneNumbers()) {
                String normalized = phoneNumber.getNormalizedNumber();
                // An exact match returns at once, ahead of any national match found earlier.
                if (normalized.equals(digits)) return contact;
                // Leading zeros are dropped: "0712345678" gives "712345678", 9 digits, which is at
                // least MIN_NATIONAL_LENGTH.
                String national = normalized.replaceFirst("^0+", "");
                // Only numbers not in E.164 form are tried. The digits must be strictly longer,
                // and the first such contact is kept.
                if (nationalMatch == null && !phoneNumber.isE164() && national.length() >= MIN_NATIONAL_LENGTH
                        && digits.length() > national.length() && digits.endsWith(national)) {
                    nationalMatch = contact;
                }
            }
        }
        return nationalMatch;
    }

    /** Deletes the contact from the device; the observer then loads the contacts again. */
    public void delete(String contactId) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        mContext.getContentResolver().delete(uri, null, null);
    }

    /** Ignores null and listeners already added. */
    public void addContactsListener(ContactsUpdatedListener listener) {
        if (listener != null && !mContactsUpdatedListeners.contains(listener)) {
            mContactsUpdatedListeners.add(listener);
        }
    }

    public void removeContactsListener(ContactsUpdatedListener listener) {
        mContactsUpdatedListeners.remove(listener);
    }

    /**
     * The live list itself; changes to it change who is notified.
     */
    public List<ContactsUpdatedListener> getContactsListeners() {
        return mContactsUpdatedListeners;
    }
}
