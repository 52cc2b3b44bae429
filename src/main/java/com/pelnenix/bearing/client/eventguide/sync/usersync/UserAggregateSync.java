/*
 * Downloads the signed-in user's personal records for the selected event, such as bookmarks,
 * schedule items, ratings, invitees and deletions, and merges them into the local event database.
 * sync builds a URL whose "since" value is the newest server-written timestamp found in several
 * local tables, then blocks for the JSON reply. parseUserAggregate hands each type array to
 * syncEmbeddedType, which deserializes the rows, removes or skips local duplicates and keeps only
 * the rows that should be saved. Everything is then saved and deleted in one event-database
 * transaction. The model classes that changed are collected in a per-instance set, which is
 * cleared at the start of each parse and read afterwards to notify content URIs. The static
 * lastDownSync is shared by every instance; it is recomputed whenever the URL is built and stamped
 * onto each saved item.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Messenger;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CollectionUtility;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.util.testing.CCSyncTimeStampStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns its own mapping and changed-class set, but every instance shares the static
 * lastDownSync.
 */
public class UserAggregateSync implements ISyncTask {

    private static final String TAG = UserAggregateSync.class.getSimpleName();
    /**
     * Set only by resetLastDownSyncDate, which never leaves it null. It serves both as the "since"
     * query value and as the last-sync stamp on saved items.
     */
    private static Date lastDownSync;

    /**
     * The flag is supplied by the caller, so whoever holds the same AtomicBoolean can stop a
     * running parse. This class only sets and reads it.
     */
    private final AtomicBoolean interrupt;
    private HashMap<String, String> aggregateMap;
    private HashSet<Class> changedTableClasses = null;

    public UserAggregateSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    /**
     * Reads the database before building the URL, so each call reflects rows saved by earlier
     * syncs.
     */
    static String getUserAggregateSyncUrl() {
        // Reset the last down sync to the max of the table
        resetLastDownSyncDate();

        // Generate the aggregate URL
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_USER_AGGREGATE);
        // After resetLastDownSyncDate this is non-null, with the epoch as fallback, so "since" is
        // appended on every call, formatted to millisecond precision.
        if(lastDownSync != null) {
            uriBuilder.appendQueryParameter("since",
                    DateUtility.DateFormatHolder.formatFor("yyyy-MM-dd HH:mm:ss.SSS").format(lastDownSync));
        }
        return uriBuilder.toString();
    }

    /**
     * Maps each plural JSON key to the singular key that wraps every row, e.g. a "schedule_items"
     * row is read under "schedule_item". Keys not listed here map to null.
     */
    private Map<String, String> getUserAggregateMapping() {
        if(aggregateMap == null) {
            aggregateMap = new HashMap<>();
            aggregateMap.put("bookmarks", "bookmark");
            aggregateMap.put("photos", "photo");
            aggregateMap.put("checkins", "checkin");
            aggregateMap.put("ratings", "rating");
            aggregateMap.put("schedule_items", "schedule_item");
            aggregateMap.put("notes", "note");
            aggregateMap.put("deleted_items", "deleted_item");
            aggregateMap.put("schedule_item_invitees", "schedule_item_invitee");
        }
        return aggregateMap;
    }

    // ISyncTask
    @Override
    public void sync() {
        // Passes a null messenger on to SyncTaskHelper.sendDoneMessage.
        sync(null);
    }

    @Override
    public void sync(Messenger messenger) {
        // Check to see if the current guest is still authenticated
        if(!AuthenticationHelper.isAuthenticated()) {
            CCLogger.verbose(TAG, "sync", String.format("----- Sync %s finished -----", TAG));
            SyncTaskHelper.sendDoneMessage(this, messenger);
            return;
        }

        // If no event is selected, we cannot sync.
        if(Event.isSelectedEventEmpty()) {
            SyncTaskHelper.sendDoneMessage(this, messenger);
            return;
        }

        // Declared outside the try so the JSONException log can include whatever was received. It
        // is still null if the failure came before assignment.
        JSONObject jsonResult = null;
        try {
            // waitForResponse blocks this thread and is the source of the InterruptedException
            // caught below.
            HttpResult result = CompassHttpClient.getInstance()
                    .get(getUserAggregateSyncUrl(), null, null)
                    .waitForResponse();

            // A reply that is not JSON is ignored: no parse, no timestamp save and no broadcast,
            // though the done message still goes out.
            if (result instanceof JsonHttpResult) {
                jsonResult = ((JsonHttpResult) result).json;
                // Runs first. If it throws, either from checkInterrupt or because "aggregate" is
                // missing, the badge cache, timestamp and broadcast are all skipped.
                parseUserAggregate(jsonResult);
                parseUserBadge(jsonResult);
                // If the user aggregate sync was interrupted at any point, the timestamp would not be saved
                CCSyncTimeStampStore.getInstance().saveUserAggregateSyncTimeStamp();
                broadcastUserAggregateSynced();
            }
        } catch (InterruptedException e) {
            CCLogger.error(TAG, "sync", "Interrupted while waiting for response.", e);
        } catch (JSONException e) {
            CCLogger.error(TAG, "sync", "Error parsing response: " + jsonResult, e);
        } finally {
            // Runs on every exit from the try, so the messenger always gets exactly one done
            // message from this path.
            SyncTaskHelper.sendDoneMessage(this, messenger);
        }
    }

    @Override
    public void interrupt() {
        // Takes effect only at the next checkInterrupt, after the type currently being parsed. A
        // pending HTTP wait is not cut short here.
        interrupt.set(true);
    }

    private void parseUserAggregate(JSONObject jsonResult) throws InterruptedException, JSONException {
        JSONArray typeArray;
        JSONObject aggregateResult;

        // getJSONObject throws JSONException when "aggregate" is absent, and the exception reaches
        // sync's catch.
        aggregateResult = jsonResult.getJSONObject("aggregate");

        // With every array empty this returns before the changed-class set is cleared and before
        // any database work.
        if(isEmpty(aggregateResult)) {
            return;
        }

        // Iterate over all the returned types
        Iterator<String> items = aggregateResult.keys();
        // A HashSet, so rows from different types that compare equal are saved once.
        Set<SyncObject> syncObjects = new HashSet<SyncObject>();
        // Stays null when the reply has no "deleted_items" key, which commitToDatabase tolerates.
        Collection<SyncObject> deletedItems = null;

        // Cleared before any type is processed, so notifyUriForTablesChanged sees only classes
        // changed by this parse.
        resetChangedTableClasses();

        while (items.hasNext()) {
            String type = items.next();
            // A key whose value is not an array throws here. It is logged and only that type is
            // skipped.
            try {
                typeArray = aggregateResult.getJSONArray(type);
                if (type.equals("deleted_items")) {
                    // Deleted items are not filtered.
                    deletedItems = syncEmbeddedType(type, typeArray);
                } else {
                    syncObjects.addAll(syncEmbeddedType(type, typeArray));
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "parseUserAggregate", String.format("Error [jsonResult=%s]. Error for key= %s, message = %s", jsonResult, type, e.getLocalizedMessage()), e);
            }
            // Checked after each type. Throwing abandons everything collected so far before
            // commitToDatabase, so an interrupted parse writes nothing.
            checkInterrupt();
        }

        // Called once with all types, so saves and deletions from one reply share a single
        // transaction.
        commitToDatabase(syncObjects, deletedItems);
    }

    private void broadcastUserAggregateSynced() {
        // Local broadcast, so only receivers registered in this app process through
        // LocalBroadcastManager see it.
        Intent intent = new Intent("com.pelnenix.userAggregateSynced");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    private void parseUserBadge(@NonNull JSONObject jsonResult) {
        MyBadgeCache userBadgeCache = new MyBadgeCache();
        // The whole reply is stored against the current user's ident, not just a badge sub-object.
        userBadgeCache.add(User.getInstance().getIdent(), jsonResult);
        userBadgeCache.save();
    }

    private void addTableChanged(Class clazz) {
        getChangedTableClasses().add(clazz);
    }

    /**
     * True when there are no keys or every array is empty. It stops at the first non-empty array,
     * e.g. {"bookmarks":[],"notes":[{...}]} returns false once "notes" is reached.
     */
    private boolean isEmpty(final JSONObject jsonResult) {

        Iterator<String> items = jsonResult.keys();
        String key;
        boolean allEmpty = true;
        while(items.hasNext()) {
            key = items.next();
            JSONArray json = jsonResult.optJSONArray(key);
            if(json.length() > 0) {
                // Found a non-empty array
                allEmpty = false;
                break;
            }
        }

        return allEmpty;
    }

    private String singularNameForPluralType(String pluralType) {
        return getUserAggregateMapping().get(pluralType);
    }

    /**
     * Throws a plain InterruptedException, which sync catches and logs like a real thread
     * interrupt.
     */
    public void checkInterrupt() throws InterruptedException{
        if(interrupt.get()){
            throw new InterruptedException();
        }
    }

    /**
     * Takes the newest updated_at among rows marked updated_by = 'S', so local edits never advance
     * the "since" point.
     */
    static void resetLastDownSyncDate() {
        DatabaseQueryHelper dbQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

        final String[] tables = {
                "bookmarks",
                "schedule_items",
                "compass_items",
                "ratings",
                "deleted_items",
                "schedule_item_invitees"
        };

        String[] queries = new String[tables.length];
        final String UPDATED_AT = "updated_at";
        for (int i = 0; i < tables.length; i++) {
            // Builds one subquery per table, each giving that table's own maximum. A table with no
            // 'S' rows yields NULL, which the outer max ignores.
            queries[i] =
                    String.format(
                            "SELECT max(%s) as %s FROM %s where updated_by = 'S'",
                            UPDATED_AT, UPDATED_AT, tables[i]);
        }

        // The result looks like: select max(updated_at) as updated_at from (SELECT max(updated_at)
        // ... FROM bookmarks where updated_by = 'S' UNION SELECT ... FROM schedule_items ...).
        // UNION dropping equal maxima does not change the outer max.
        String queryString = "select max(" + UPDATED_AT + ") as " + UPDATED_AT +
                " from ("+ TextUtils.join(" UNION ", queries) + ")";
        List<ContentValues> dateFound = dbQueryHelper.resultsForQuery(queryString);

        Date date = null;
        // An aggregate query normally returns one row. This guard only covers a helper that
        // returns none.
        if (!dateFound.isEmpty()) {
            date = DateUtility.stringToDate(dateFound.get(0).getAsString(UPDATED_AT));
        }

        // With no server-written rows at all, the epoch is used, so the server is asked for
        // everything since 1970.
        lastDownSync = (date != null) ? date : new Date(0);
    }

    /**
     * Returns the rows to save for one type. deleted_items come back unfiltered, and other types
     * go through duplicate removal and then LastUpdatePredicate.
     */
    Collection<SyncObject> syncEmbeddedType(String tableName, JSONArray jsonArray) {
        if(jsonArray.length() == 0) {
            return Collections.emptySet();
        }


        Class contentClass = EntityMetadata.modelClassForTableName(tableName, false);
        // Tables unknown to EntityMetadata are accepted as CompassItem when ShareType knows them,
        // either through singularFor or as an uppercased enum constant. Otherwise the type is
        // logged and dropped.
        if(contentClass == null){
            try{
                if(CompassItem.ShareType.singularFor(tableName) == null){
                    // The result is discarded. The call only exists to throw
                    // IllegalArgumentException when no constant matches.
                    CompassItem.ShareType.valueOf(tableName.toUpperCase(Locale.US));
                }
                contentClass = CompassItem.class;
            }catch (IllegalArgumentException e){
                CCLogger.error(TAG, "syncEmbeddedType","Unable to find entity metadata for table "+tableName, e);
                return Collections.emptySet();
            }
        }

        // Every row is deserialized before the duplicate check. deleted_items return these objects
        // directly.
        Collection<SyncObject> saved = syncModelType(contentClass, jsonArray);

        if(tableName.equals("deleted_items")){
            return saved;
        }else if (findOrRemoveDuplicates(tableName, jsonArray, contentClass)) {
            // Every downed item is an unchanged duplicate, so there is nothing to save
            return Collections.emptySet();
        }

        // Rows lacking the singular wrapper or an oid are left out, so this list can be shorter
        // than jsonArray.
        List<String> oids = oidsForResultSet(singularNameForPluralType(tableName), jsonArray);
        // Find items that have changed that should be downsynced
        final Collection<SyncObject> updatedList =
                CollectionUtility.filter(saved, new LastUpdatePredicate(contentClass, oids));
        // Each kept row is marked as server-written ('S') and stamped with lastDownSync, which is
        // what resetLastDownSyncDate reads on the next sync. A missing updatedAt is filled from
        // createdAt so the max query has a value to find.
        for(SyncObject updatedItem: updatedList){
            updatedItem.setUpdatedBy("S");
            updatedItem.setLastSync(lastDownSync);
            if(updatedItem.getUpdatedAt() == null){
                updatedItem.setUpdatedAt(updatedItem.getCreatedAt());
            }
        }
        // A class is recorded only when something from it will be saved, so untouched tables
        // trigger no URI notifications.
        if (!updatedList.isEmpty()) {
            addTableChanged(contentClass);
        }
        return updatedList;
    }

    /**
     * True only when the count of unchanged rows equals the array length, e.g. 3 rows all
     * unchanged give 3 == 3. A row skipped by continue or a parse error is not counted, which
     * makes the result false.
     */
    private boolean findOrRemoveDuplicates(String tableName, JSONArray jsonArray, Class contentClass) {

        if (jsonArray == null) {
            return false;
        }

        int duplicates = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            SyncObject localItem;
            try {
                // Schedule items are matched to local ones by activity_oid, because the same
                // activity may exist locally under a different oid. Rows with a null activity or
                // no local match are skipped.
                if (tableName.equals("schedule_items")) {
                    String singularName = singularNameForPluralType(tableName);
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Object activityOid = jsonObject.getJSONObject(singularName).get("activity_oid");
                    if (JSONObject.NULL.equals(activityOid)) {
                        continue;
                    }
                    localItem = MyScheduleHandler.findScheduleItemBySessionOid((String) activityOid);

                    if (localItem == null) {
                        // Item does'nt exist so nothing can be done.
                        continue;
                    }

                    // Parse the JSON data into a ScheduleItem
                    SyncObject downedSched  = (ScheduleItem) AggregateDeserializer.fromJSON(ScheduleItem.class, jsonArray.getJSONObject(i));
                    if (downedSched == null) {
                        continue;
                    }
                    String downedSchedOid = downedSched.getOid();

                    // A matching oid means the same record, counted only if sameAs holds. A
                    // different oid for the same activity is treated as a stale local duplicate
                    // and deleted.
                    if (localItem.getOid().equals(downedSchedOid)) {
                        // It's the same item downed from the server, check if changed
                        if(localItem.sameAs(downedSched)){
                            // Count unchanged items
                            duplicates ++;
                        }
                    } else {
                        // We've found a duplicate that should be removed
                        localItem.delete();
                    }
                } else if (tableName.equals("schedule_item_invitees")) {
                    String singularName = singularNameForPluralType(tableName);
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // We cannot directly check if an item exists using OIDs so we query for items matching schedule item OID and ident
                    JSONObject inviteeJsonObj = jsonObject.getJSONObject(singularName);
                    Object ident = inviteeJsonObj.get("ident");
                    Object scheduleItemOid = inviteeJsonObj.get("schedule_item_oid");
                    // Rows missing a string ident or schedule_item_oid are skipped uncounted, so
                    // the method cannot return true for that array.
                    if (!(ident instanceof String && scheduleItemOid instanceof String)) {
                        // Error case which we cannot handle well.
                        continue;
                    }
                    Collection<ScheduleItemInvitee> invitees = SyncObject
                            .findByCriteria(
                                    ScheduleItemInvitee.class,
                                    "schedule_item_oid = ? AND ident = ?",
                                    new String[]{(String) scheduleItemOid, (String) ident});
                    // Each local invitee with a different oid is deleted. Each one with the same
                    // oid adds one to the count if the parsed row reports no change.
                    for (ScheduleItemInvitee localInvitee : invitees) {
                        if (localInvitee != null && !localInvitee.getOid().equals(inviteeJsonObj.get("oid"))) {
                            // It's a duplicate
                            localInvitee.delete();
                            continue;
                        }
                        // Now we need to actually parse JSON data into SyncObject
                        ScheduleItemInvitee invitee = (ScheduleItemInvitee) AggregateDeserializer.fromJSON(ScheduleItemInvitee.class, jsonObject);
                        if (invitee != null && !invitee.hasChanged()) {
                            // Don't count already sync'ed items
                            duplicates++;
                        }
                    }
                } else {
                    // Now we need to actually parse the raw aggregate JSON data into SyncObject
                    SyncObject downedItem = (SyncObject) AggregateDeserializer.fromJSON(contentClass, jsonArray.getJSONObject(i));
                    if(!downedItem.hasChanged()) {
                        // Count unchanged items
                        duplicates++;
                    }
                }
            } catch (JSONException e) {
                // The failed row stays uncounted, so the array is never treated as all duplicates.
                CCLogger.error(TAG, "findOrRemoveDuplicates: failed to parse oid for index=" + i + " rows=" + jsonArray);
            }
        }

        boolean allItemsAreDuplicates = duplicates == jsonArray.length();
        return allItemsAreDuplicates;
    }

    /**
     * Rows that fail to parse are logged and omitted. Rows that compare equal collapse into one
     * entry.
     */
    Set<SyncObject> syncModelType(Class<? extends SyncObject> entity, JSONArray jsonArray) {
        Set<SyncObject> items = new HashSet<SyncObject>();
        for(int i=0; i < jsonArray.length(); i++){
            try{
                // Now we need to actually parse the raw aggregate JSON data into SyncObject
                SyncObject item = (SyncObject) AggregateDeserializer.fromJSON(entity, jsonArray.getJSONObject(i));
                items.add(item);
            }catch (JSONException e){
                CCLogger.error(TAG, "syncModelType", "failed to get JSONObject", e);
            }
        }
        return items;
    }

    /**
     * Created on first use, so callers never receive null.
     */
    HashSet<Class> getChangedTableClasses(){
        if(changedTableClasses == null){
            changedTableClasses = new HashSet<Class>();
        }
        return changedTableClasses;
    }

    void resetChangedTableClasses(){
        getChangedTableClasses().clear();
    }

    @SuppressWarnings("unchecked")
    private List<String> oidsForResultSet(String modelType, JSONArray items) {
        List<String> oids = new ArrayList<String>(items.length());
        for (int i = 0; i < items.length(); i++) {

            try {
                JSONObject obj = items.getJSONObject(i).getJSONObject(modelType);
                String oid = (String) obj.get("oid");
                oids.add(oid);
            }catch (JSONException e){
                CCLogger.error(TAG, "oidsForResultSet: failed to parse oid for index="+i+" rows="+items);
            }

        }

        return oids;
    }

    /**
     * Saves run before deletions inside one EVENT-context transaction. A failed save logs the
     * error and makes the transaction callback return false at once.
     */
    private boolean commitToDatabase(final Collection<SyncObject> syncObjects, final Collection<SyncObject> deletedItemObjects){
        // Let's try and save everything in a transaction

        final Event event = Event.getSelectedEvent();

        DatabaseQueryHelper db = StorageManager.getInstance().getDatabaseQueryHelper();
        boolean success = db.executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(@NonNull SQLiteDatabaseHolder dbHolder) {
                if(syncObjects != null && !syncObjects.isEmpty()) {
                    for(SyncObject syncObject : syncObjects){
                        try{
                            syncObject.save();
                        }catch (Exception e){
                            CCLogger.error(TAG, "run", "failed in commitToDatabase.  syncObject=" + syncObject, e);
                            // Something is wrong. Return.
                            return false;
                        }
                        // Lets other threads reach the database between items during a long save
                        // loop.
                        dbHolder.yieldIfContendedSafely();
                    }
                }

                if(deletedItemObjects != null && !deletedItemObjects.isEmpty()){
                    // Each affected table is collected in a set, so it is notified once however
                    // many of its rows were deleted.
                    Set<String> deletedTables = new HashSet<String>();
                    for(SyncObject syncObject : deletedItemObjects){
                        DeletedItem deletedItem = (DeletedItem)syncObject;
                        deletedTables.add(deletedItem.getEntityTableName());
                        deletedItem.deleteLocalItem();
                        dbHolder.yieldIfContendedSafely();
                    }

                    // Deletion notifications need an event with a non-empty oid, since the oid is
                    // part of what is notified.
                    if(event != null && !TextUtils.isEmpty(event.getOid())){
                        for(String table : deletedTables){
                            EventContentProvider.notifyForTableDeletion(table, event.getOid(), ApplicationDelegate.getContext().getContentResolver());
                        }
                    }

                }
                return true;
            }
        });

        // Without a selected event there is nothing to build URIs from, so change notifications
        // are skipped but the transaction result is still returned.
        if(event == null){
            return success;
        }

        notifyUriForTablesChanged(event);
        return success;
    }

    /**
     * Only ScheduleItem and ScheduleItemInvitee get entity URIs in the loop. Bookmark changes
     * reach only the activity-tracks list below.
     */
    private void notifyUriForTablesChanged(Event event) {
        if(getChangedTableClasses() == null || getChangedTableClasses().isEmpty()){
            // Nothing to do
            return;
        }

        ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
        Uri uri = null;
        for(Class clazz : getChangedTableClasses()){
            if(clazz.equals(ScheduleItem.class)){
                uri = EventContentProvider.buildEntityUri(event, "schedule-items").build();
            }else if (clazz.equals(ScheduleItemInvitee.class)) {
                uri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
            }
            if(uri != null){
                contentResolver.notifyChange(uri, null);
            }
        }

        // Also notify my-schedule since it depends on the schedule item tables
        if(getChangedTableClasses().contains(ScheduleItem.class) ||
                getChangedTableClasses().contains(ScheduleItemInvitee.class)) {
            // Notified once even when both schedule classes changed.
            uri = EventContentProvider.buildListUri(event, "my-schedule").build();
            contentResolver.notifyChange(uri, null);
        }

        // Also notify the activity tracks list
        if(getChangedTableClasses().contains(ScheduleItem.class) ||
                getChangedTableClasses().contains(Bookmark.class)) {
            // Fires for either a schedule or a bookmark change, so one sync notifies this list at
            // most once.
            uri = EventContentProvider.buildListUri(event, "activity-tracks").build();
            contentResolver.notifyChange(uri, null);
        }
    }

}
