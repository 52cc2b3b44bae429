/*
 * Loads the user's contacts from the local database into a list of display items, and writes that
 * list to and reads it from a Parcel. loadWithMore picks the path: a signed-in user either reads
 * locally or first refreshes contacts through ContactSharingHandler and reads once that request
 * ends, while a signed-out user sees only scanned contacts. The load flags choose the status
 * filter, and a search term adds OR-joined LIKE tests whose bound values pass through the
 * whereArgs field. Each load clears and refills the data list, then calls didFinishLoad.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsModel extends Model<List<IContactItem>> implements Parcelable {

    /**
     * Built once at class load, so a ninth column is added only if the feature is enabled at that
     * moment.
     */
    private static final List<String> SEARCH_FIELDS = new ArrayList<String>();
    static {
        SEARCH_FIELDS.add("first_name");
        SEARCH_FIELDS.add("last_name");
        SEARCH_FIELDS.add("display_name");
        SEARCH_FIELDS.add("suffix");
        SEARCH_FIELDS.add("job_title");
        SEARCH_FIELDS.add("organization_name");
        SEARCH_FIELDS.add("city");
        SEARCH_FIELDS.add("state");
        if (ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
            SEARCH_FIELDS.add("custom_fields_search_data");
        }
    }

    /**
     * Status and source values are put into the SQL text by String.format, so these clauses carry
     * no bound arguments; only search terms are bound.
     */
    public static final String PENDING_CONTACTS_WHERE_CLAUSE = String.format(" %s == '%s' ",
            "status", Contact.Status.pending);
    static final String ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE = String.format(" (%s == '%s' OR %s == '%s') ",
            "status", Contact.Status.accepted, "status", Contact.Status.requested);
    /**
     * A scanned contact must also have an accepted or requested status to match.
     */
    static final String SCANNED_CONTACTS_WHERE_CLAUSE = String.format("( %s ) AND  ( %s  = '%s' ) ",
            ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE,
            "source", "scan");
    private static final String ONLY_SCANNED_CONTACTS_WHERE_CLAUSE = String.format(" %s == '%s' ", "source",
            "scan");
    private static final String SCANNED_AND_ACCEPTED_CONTACTS_WHERE_CLAUSE =
            String.format(" %s OR %s == '%s' ", ONLY_SCANNED_CONTACTS_WHERE_CLAUSE, "status", Contact.Status.accepted);
    /**
     * matches contacts whose status is 'accepted', or whose status is null and shared_or_received is not null.
     */
    private static final String ACCEPTED_CONTACTS_WHERE_CLAUSE =
            String.format(" %s = '%s' OR  %s IS NULL and  %s IS NOT NULL",
                    "status", Contact.Status.accepted,
                    "status",
                    "shared_or_received");

    /**
     * When both flags are set, getContacts applies the pending filter and ignores the confirmed
     * one.
     */
    private boolean loadPendingContacts = false;
    private boolean loadConfirmedContacts = false;

    private ContactSharingHandler handler = new ContactSharingHandler();

    private String search;
    private String[] whereArgs;
    /**
     * Final and refilled in place, so a list returned by getData reflects each reload.
     */
    private final List<IContactItem> data = new ArrayList<IContactItem>();

    public void setLoadPendingContacts(boolean loadPendingContacts) {
        this.loadPendingContacts = loadPendingContacts;
    }

    public void setLoadConfirmedContacts(boolean loadConfirmedContacts) {
        this.loadConfirmedContacts = loadConfirmedContacts;
    }

    public ContactsModel() {
        super();
    }

    public ContactsModel(Parcel in) {
        this();
        readFromParcel(in);
    }

    private List<Contact> getContacts(String searchTerm) {

        StringBuilder whereClause = new StringBuilder();
        // The outer parentheses keep the OR inside the status clause from capturing the search
        // clause that follows. With neither flag set and the term "ann", this gives "(  (status ==
        // 'accepted' OR status == 'requested') )  and (...) " with one bound argument per search
        // column.
        whereClause.append("( ");

        if (loadPendingContacts) {
            whereClause.append(PENDING_CONTACTS_WHERE_CLAUSE);
        } else if (loadConfirmedContacts) {
            whereClause.append(ACCEPTED_CONTACTS_WHERE_CLAUSE);
        } else {
            whereClause.append(ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE);
        }
        whereClause.append(") ");

        // Cleared before the search clause is built, because getContactSearchWhereClause fills
        // whereArgs only for a non-empty term; otherwise an unsearched query would pass the
        // previous search's args.
        whereArgs = null;
        if (!TextUtils.isEmpty(searchTerm)) {
            whereClause.append(" and (");
            whereClause.append(getContactSearchWhereClause(searchTerm));
            whereClause.append(") ");
        }

        // Concatenates the upper-cased first name, last name and suffix, with nulls treated as
        // empty, so the ordering ignores case and missing parts.
        return (List<Contact>) SyncObject.findByCriteria(Contact.class, whereClause.toString(), whereArgs,
                "(COALESCE(UPPER(first_name),'') || COALESCE(UPPER(last_name),'') || COALESCE(UPPER(suffix),'')) ASC");
    }

    private void addContacts(@NonNull List<Contact> contacts) {
        for (Contact contact : contacts) {
            data.add(new ContactItem(contact));
        }
    }

    @Override
    public List<IContactItem> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public IContactItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public void loadWithMore(boolean refresh) {
        // A call while a load is running is ignored rather than starting a second load.
        if (ModelState.loading == getState()) return;

        didStartLoad();

        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() { }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders httpHeaders, Object result) {
                // Even after a successful refresh, nothing is read when no event is selected, so
                // the data list keeps its previous contents.
                if (Event.isSelectedEventEmpty()) {
                    // If there isn't a selected event, we don't want to load anything.
                    didFinishLoad();
                    return;
                }

                loadData();
            }

            @Override
            public void didFinishWithError(HubError error) {
                // A failed refresh still shows the contacts already stored locally.
                loadData();
            }
        };

        if (AuthenticationHelper.isAuthenticated()) {
            // Confirmed contacts are read straight from the database, with no network refresh.
            if (loadConfirmedContacts) {
                loadData();
            } else {
                handler.refreshContacts(callback);
            }
        } else {
            loadScannedContacts();
        }
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // This expects the array that writeToParcel wrote after the superclass state, so the read
        // order must stay the same as the write order. The app class loader is passed so the
        // parcel can find the item classes.
        for (Parcelable item : Arrays.asList(in.readParcelableArray(ContactItem.class.getClassLoader()))) {
            data.add((IContactItem) item);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // toArray with an empty typed array returns a new IContactItem array sized to the list; it
        // is written after the superclass state, matching the read order.
        IContactItem[] itemArray = new IContactItem[]{};
        dest.writeParcelableArray(data.toArray(itemArray), flags);
    }

    public static final Creator<ContactsModel> CREATOR
            = new Creator<ContactsModel>() {
        public ContactsModel createFromParcel(Parcel in) {
            return new ContactsModel(in);
        }

        public ContactsModel[] newArray(int size) {
            return new ContactsModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses the same search handling as getContacts but limits the results to scanned contacts. As
     * a side effect it resets and refills whereArgs.
     */
    public List<Contact> getQRScannedContacts(String searchTerms) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(SCANNED_CONTACTS_WHERE_CLAUSE);
        whereArgs = null;
        if (!TextUtils.isEmpty(searchTerms)) {
            whereClause.append(" and (");
            whereClause.append(getContactSearchWhereClause(searchTerms));
            whereClause.append(") ");
        }

        return (List<Contact>) SyncObject.findByCriteria(Contact.class,
                whereClause.toString(), whereArgs,
                "(COALESCE(UPPER(first_name),'') || COALESCE(UPPER(last_name),'') || COALESCE(UPPER(suffix),'')) ASC");
    }

    /**
     * Returns null for a null or empty term and then leaves whereArgs untouched, which is why
     * callers reset it first.
     */
    protected String getContactSearchWhereClause(String searchTerm) {
        String clause = null;
        if (!TextUtils.isEmpty(searchTerm)) {

            StringBuilder where = new StringBuilder();
            whereArgs = new String[SEARCH_FIELDS.size()];

            for (int i = 0; i < SEARCH_FIELDS.size(); i++) {
                if (where.length() > 0) {
                    where.append(" OR ");
                }
                where.append(SEARCH_FIELDS.get(i));
                where.append(DatabaseQueryHelper.getBoundedLikeStatement());
                whereArgs[i] = DatabaseQueryHelper.getBoundedLikeValue(searchTerm);
            }
            clause = where.toString();
        }

        return clause;
    }

    /**
     * Runs a raw count query over the contacts table; an empty result gives 0.
     */
    public int getPendingContactsCount() {
        String query = String.format("select count(*) as %s from %s where %s = '%s' ", "row_count",
                "contacts", "status", Contact.Status.pending);

        List<ContentValues> firstRow = StorageManager.getInstance().getDatabaseQueryHelper()
                .resultsForQuery(query);

        int pendingContactsCount = 0;
        if (firstRow.size() > 0) {
            pendingContactsCount = firstRow.get(0).getAsInteger("row_count");
        }

        return pendingContactsCount;
    }

    public boolean hasPendingContacts() {
        return getPendingContactsCount() > 0;
    }

    protected void loadData() {
        data.clear();
        // The pending header goes at position 0 only in the default list, meaning neither
        // pending-only nor confirmed-only, and only when at least one contact is pending; the
        // count is queried again for the badge text.
        if (!loadConfirmedContacts && hasPendingContacts() && !loadPendingContacts) {
            int pendingContactsCount = getPendingContactsCount();
            data.add(new PendingContactsHeader(BadgeCounter.getCountString(pendingContactsCount)));
        }
        addContacts(getContacts(search));

        didFinishLoad();
    }

    protected void loadScannedContacts() {
        data.clear();
        addContacts(getQRScannedContacts(search));

        didFinishLoad();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public boolean hasMore() {
        // True while a load runs or a reload is needed, which lets the list signal that more
        // content is coming.
        return getState() != ModelState.error && (getState() == ModelState.loading || getState() == ModelState.needsReload);
    }
}
