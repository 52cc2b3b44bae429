/*
 * Builds the per-event attachments URI and queries it, and turns matched URIs into SQL where
 * clauses for the attachments table. defaultQuery sends the event URI to the ContentResolver,
 * optionally filtered by kind and sorted newest updated_at first. whereClauseForUri adds the
 * single-attachment oid from the URI to the caller's selection. getOidColumn and getTableName give
 * the base provider its column and table names.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public class AttachmentsContentProvider extends EventBasedContentProvider
{
    private static final String EVENT_ATTACHMENTS_AUTHORITY = "com.pelnenix.appxPLqhtIhZu.attachments.provider";

    private static final int MATCH_ATTACHMENTS_TABLE = 1;
    private static final int MATCH_ATTACHMENT_MODEL = 2;

    private static final UriMatcher uriMatcher;

    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "*" matches any one path segment. So "<segment>/attachments" selects the table, and one
        // more segment selects a single attachment by oid.
        uriMatcher.addURI(EVENT_ATTACHMENTS_AUTHORITY, "*/attachments", MATCH_ATTACHMENTS_TABLE);
        uriMatcher.addURI(EVENT_ATTACHMENTS_AUTHORITY, "*/attachments/*", MATCH_ATTACHMENT_MODEL);
    }

    public static Uri.Builder getUri(@NonNull final String eventOid)
    {
        return EventBasedContentProvider.getUri(EVENT_ATTACHMENTS_AUTHORITY, eventOid, "attachments");
    }

    public static Cursor defaultQuery(@NonNull final ContentResolver contentResolver, @NonNull final String eventOid, @Nullable final String attachmentKind, final boolean sortDescByUpdatedAt)
    {
        // A null projection requests every column.
        return defaultQuery(contentResolver, eventOid, attachmentKind, null, sortDescByUpdatedAt);
    }

    public static Cursor defaultQuery(@NonNull final ContentResolver contentResolver, @NonNull final String eventOid, @Nullable final String attachmentKind, @Nullable final String[] projection, final boolean sortDescByUpdatedAt)
    {
        final Uri uri = getUri(eventOid).build();

        final String selection;
        final String[] selectionArgs;

        // A null or empty kind means no filter, so all of the event's attachments are returned.
        if (TextUtils.isEmpty(attachmentKind))
        {
            selection = null;
            selectionArgs = null;
        }
        else
        {
            // The kind is bound to the "?" placeholder rather than written into the SQL. For
            // example, the loader's "traveldata; v1" gives selection "kind=? " with that one
            // argument.
            selectionArgs = new String[] { attachmentKind };
            selection = "kind=? ";
        }

        final String sortOrder;

        if (sortDescByUpdatedAt)
        {
            // With this order, a caller reading only the first row, as the loader does, gets the
            // most recently updated attachment.
            sortOrder = "updated_at DESC";
        }
        else
        {
            sortOrder = null;
        }

        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    protected String whereClauseForUri(@NonNull Uri uri, String selection) throws IllegalArgumentException
    {
        final String whereClause;
        switch (uriMatcher.match(uri))
        {
            case MATCH_ATTACHMENT_MODEL:
            {
                final String attachmentOid = uri.getLastPathSegment();
                // sqlEscapeString wraps the segment in single quotes and doubles any quote inside
                // it, so abc becomes oid = 'abc'.
                whereClause = String.format("oid = %s", DatabaseUtils.sqlEscapeString(attachmentOid));
                break;
            }
            case MATCH_ATTACHMENTS_TABLE:
            {
                // Table URIs pass the caller's selection through unchanged, and it can be null.
                return selection;
            }
            default:
            {
                // A URI matching neither pattern is rejected here instead of querying the whole
                // table.
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }

        if (!TextUtils.isEmpty(selection))
        {
            // The parentheses keep an OR inside the selection from escaping the oid condition, for
            // example oid = 'abc' AND (kind=? ).
            return whereClause + " AND (" + selection + ")";
        }

        return whereClause;
    }

    @Override
    public String getOidColumn()
    {
        return "oid";
    }

    @Override
    public String getTableName()
    {
        return "attachments";
    }
}
