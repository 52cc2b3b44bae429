/*
 * Reads people from the app's local database and writes them into the device address book through
 * ContactsContract. Rows come back from query as ContentValues, through getExportableContacts for
 * the whole list or getPersonForOid for one person. exportContacts turns each row into a
 * ContentProviderOperation batch with buildOperations and applies one batch per person, so a
 * failure skips only that person. Column lookups try several alternative names, so rows from both
 * the contacts and attendees tables can be mapped.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Exports event contacts into the device address book (ContactsContract) under a chosen device
 * account.
 */
public class ContactsAPIHandler {

    private static final String TAG = ContactsAPIHandler.class.getSimpleName();

    /**
     * Candidate column names, tried in order by first; the first non-empty value wins. For
     * example, a row with an empty email but a set display_email exports display_email.
     */
    private static final String[] EMAIL_COLUMNS = {"email", "display_email", "email_address"};
    private static final String[] WORK_PHONE_COLUMNS = {"phone_work", "work_phone", "phone"};
    private static final String[] MOBILE_PHONE_COLUMNS = {"phone_mobile", "mobile_phone"};

    private final Context context;

    public ContactsAPIHandler() {
        this(ApplicationDelegate.getContext());
    }

    public ContactsAPIHandler(@NonNull Context context) {
        // Prefers the application context and falls back to the given context if that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @return the device accounts contacts can be stored under (may be empty)
     */
    @NonNull
    public Account[] getAccounts() {
        // Reading accounts can throw SecurityException without permission; an empty array is
        // returned then, so callers can always iterate the result.
        try {
            return AccountManager.get(context).getAccounts();
        } catch (SecurityException e) {
            CCLogger.error(TAG, "getAccounts", "no permission to read accounts", e);
            return new Account[0];
        }
    }

    /**
     * @return the accepted and requested contacts of the active event, as rows of the contacts table
     */
    @WorkerThread
    @NonNull
    public List<ContentValues> getExportableContacts() {
        // Sorted case-insensitively by last name, then first name; the status values are bound as
        // query arguments.
        return query("SELECT * FROM contacts WHERE status = ? OR status = ? ORDER BY last_name COLLATE NOCASE, first_name COLLATE NOCASE",
                new String[]{"accepted", "requested"});
    }

    /**
     * Finds the person with the given oid among the contacts, then among the attendees.
     */
    @WorkerThread
    @Nullable
    public ContentValues getPersonForOid(@Nullable String oid) {
        // A null or empty oid returns null without querying.
        if (TextUtils.isEmpty(oid)) {
            return null;
        }
        // Contacts are searched first, so when both tables hold the oid the contacts row is used;
        // only the first matching row is returned.
        List<ContentValues> rows = query("SELECT * FROM contacts WHERE oid = ?", new String[]{oid});
        if (rows.isEmpty()) {
            rows = query("SELECT * FROM attendees WHERE oid = ?", new String[]{oid});
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    @NonNull
    private List<ContentValues> query(String sql, String[] args) {
        // Errors are logged and swallowed, so callers get the rows read before the failure or an
        // empty list, never null.
        List<ContentValues> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(sql, args);
            while (cursor != null && cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                // Copies every column of the current row, so the map keys are the table's column
                // names.
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                rows.add(values);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "query", "could not read contacts", e);
        } finally {
            // Closed in finally, so the cursor is released both on success and on error.
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Adds each person as a raw contact of the account (name, organization, title, e-mail and
     * phones where known).
     *
     * @return the number of people exported
     */
    @WorkerThread
    public int exportContacts(@Nullable Account account, @NonNull List<ContentValues> people) {
        // Counts successes only: with three people where the second batch throws, the result is 2
        // and the other two people are still written.
        int exported = 0;
        ContentResolver resolver = context.getContentResolver();
        for (ContentValues person : people) {
            ArrayList<ContentProviderOperation> operations = buildOperations(account, person);
            try {
                // One batch per person inserts the raw contact and its data rows together.
                resolver.applyBatch(ContactsContract.AUTHORITY, operations);
                exported++;
            } catch (Exception e) {
                CCLogger.error(TAG, "exportContacts", "could not export contact " + person.getAsString("oid"), e);
            }
        }
        return exported;
    }

    @NonNull
    ArrayList<ContentProviderOperation> buildOperations(@Nullable Account account, @NonNull ContentValues person) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Operation 0 is the raw contact, and every data row built by data() refers back to its
        // id. A null account leaves the type and name null.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account != null ? account.type : null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account != null ? account.name : null)
                .build());

        operations.add(data(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, person.getAsString("first_name"))
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, person.getAsString("last_name"))
                .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, person.getAsString("suffix"))
                .build());

        String company = person.getAsString("organization_name");
        String title = person.getAsString("job_title");
        // The organization row is added when either the company or the title has text.
        if (!TextUtils.isEmpty(company) || !TextUtils.isEmpty(title)) {
            operations.add(data(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .build());
        }

        String email = first(person, EMAIL_COLUMNS);
        if (!TextUtils.isEmpty(email)) {
            operations.add(data(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }
        addPhone(operations, first(person, WORK_PHONE_COLUMNS), ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        addPhone(operations, first(person, MOBILE_PHONE_COLUMNS), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        return operations;
    }

    private static void addPhone(List<ContentProviderOperation> operations, String number, int type) {
        if (!TextUtils.isEmpty(number)) {
            operations.add(data(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                    .build());
        }
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        // The back-reference to index 0 fills RAW_CONTACT_ID with the id of the raw contact
        // inserted first in the same batch, so that insert must stay the first operation.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    @Nullable
    private static String first(ContentValues values, String[] columns) {
        // Returns null when every column is missing or empty.
        for (String column : columns) {
            String value = values.getAsString(column);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }
}
