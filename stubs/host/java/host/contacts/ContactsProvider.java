package host.contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It holds the raw contacts and data rows that a run or a test inserts, answers
 * queries on the data table, deletes contacts, and notifies observers of the contacts URI on each
 * change. A raw contact's id is also its contact id (no aggregation).
 */
public class ContactsProvider extends ContentProvider {
    private final List<Long> mRawContacts = new ArrayList<>();
    private final List<Map<String, Object>> mData = new ArrayList<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Puts a contact in the way a contacts app does: one raw contact, a name row and a phone row
     * per number. Returns the contact id.
     */
    public static String addContact(ContentResolver resolver, String name, String... numbers) {
        Uri raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long id = ContentUris.parseId(raw);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        for (String number : numbers) {
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
        return String.valueOf(id);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = mNextId++;
        if (isTable(uri, "raw_contacts")) {
            mRawContacts.add(id);
        } else if (isTable(uri, "data")) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String key : values.keySet()) {
                row.put(key, values.get(key));
            }
            row.put(ContactsContract.Data._ID, id);
            row.put(ContactsContract.Data.CONTACT_ID, values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
            mData.add(row);
        } else {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        notifyChanged();
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    /**
     * sortOrder is ignored and rows come back in insertion order, unlike the platform contacts
     * provider, which applies the requested order.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        if (!isTable(uri, "data")) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        String[] columns = projection != null ? projection : mData.isEmpty()
                ? new String[]{ContactsContract.Data._ID} : mData.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : mData) {
            if (matches(row, selection, selectionArgs)) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    /**
     * Deletes contacts or raw contacts (with their data rows), by an id in the URI or by a
     * selection of the form "column=?" on _id or contact_id.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!isTable(uri, "contacts") && !isTable(uri, "raw_contacts")) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        String idInPath = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
        int count = 0;
        for (Iterator<Long> it = mRawContacts.iterator(); it.hasNext(); ) {
            Long id = it.next();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(ContactsContract.RawContacts._ID, id);
            row.put(ContactsContract.RawContacts.CONTACT_ID, id);
            if ((idInPath == null || idInPath.equals(String.valueOf(id))) && matches(row, selection, selectionArgs)) {
                it.remove();
                count++;
                for (Iterator<Map<String, Object>> data = mData.iterator(); data.hasNext(); ) {
                    if (id.equals(data.next().get(ContactsContract.Data.CONTACT_ID))) {
                        data.remove();
                    }
                }
            }
        }
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    /**
     * Update always throws in this stub; the platform contacts provider updates the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    /**
     * This stub gives null for every URI, while the platform contacts provider returns a MIME type
     * for contacts and data URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static boolean isTable(Uri uri, String table) {
        return !uri.getPathSegments().isEmpty() && table.equals(uri.getPathSegments().get(0));
    }

    /** A null selection matches every row; otherwise one "column=?" term. */
    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.isEmpty()) {
            return true;
        }
        String[] term = selection.split("=");
        if (term.length != 2 || !"?".equals(term[1].trim()) || args == null || args.length != 1) {
            throw new IllegalArgumentException("Unsupported selection " + selection);
        }
        return String.valueOf(row.get(term[0].trim())).equals(args[0]);
    }

    private void notifyChanged() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
