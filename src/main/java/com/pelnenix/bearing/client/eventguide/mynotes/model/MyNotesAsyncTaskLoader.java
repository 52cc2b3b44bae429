/*
 * Loads the notes list off the main thread. It selects compass items whose share type is NOTE and
 * whose status is not deleted or is missing, newest update first. Each item is wrapped in a MyNote
 * with a title looked up from the entity record it points to. The result is cached in data so that
 * onStartLoading can hand it back again without another query.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.model;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;

import java.util.ArrayList;
import java.util.List;

public class MyNotesAsyncTaskLoader extends AsyncTaskLoader<List<MyNote>> {
    List< MyNote > data;

    public MyNotesAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public List< MyNote > loadInBackground() {
        // The IS NULL branch is needed because in SQL a NULL status fails the "!= ?" test, so
        // items with no status would otherwise be dropped from the list.
        String selection = "share_type" + " = ? "
                + " AND "
                + " ( " + "status" + " != ? " + " OR " + "status" + " IS NULL )";

        final String orderBy = String.format("%s DESC", "updated_at");

        // Arguments bind in order: the first ? gets the NOTE enum name and the second gets the
        // deleted enum name.
        final String[] selectionArgs = {CompassItem.ShareType.NOTE.name(), CompassItem.Status.deleted.name()};


        /**
         * Query the compass items from DB
         */
        List< CompassItem > compassItems = SyncObject.findByCriteria(
                CompassItem.class, selection, selectionArgs, orderBy);

        // Each load builds a new list and replaces the cached reference rather than adding to the
        // old one.
        data = new ArrayList<>();

        /**
         * Build the note model.
         */
        for (CompassItem compassItem : compassItems) {
            final String recordTitle =
                    SocialSharingHandler.getSharedItemName(compassItem.getEntityTableName(), compassItem.getEntityRecordOid());

            MyNote myNote = new MyNote(compassItem, recordTitle);
            data.add(myNote);
        }
        return data;
    }

    @Override
    protected void onStartLoading() {
        // Cached notes are delivered at once on restart, and a new query runs only if content
        // changed since the last start or nothing has been loaded yet.
        if (data != null) {
            deliverResult(data);
        }

        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }
}
