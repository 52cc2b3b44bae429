/*
 * Models one activity-feed entry whose fields all live in a single ContentValues map. That same
 * map is what gets parceled, written to the "feed_items" table and read back from it. Entries
 * arrive as JSON with an id, a verb, a published date and nested actor, object and target blocks.
 * The nested blocks are stored as JSON text and parsed again into FeedItemObject, Actor or Target
 * on every getter call. The likes, flag and comment-count mutators parse the object block, edit
 * its JSON and store the whole text back in the map, so the database sees those edits only after
 * save(). Every database method needs a selected event and returns early, or returns empty,
 * without one.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
@Instrumented
public class FeedItem implements Parcelable, IUpSyncable, FlagIncludesYou {

    public static final String TAG = FeedItem.class.getSimpleName();
    // The only instance state. Its keys ("oid", "pk", "verb", "published", "actor", "object",
    // "target", "removed", "created_at", "updated_at") are passed as-is to the database update and
    // insert in save().
    private ContentValues mContentValues = new ContentValues();
    // Rebuilds an item through FeedItem(Parcel), which reads back the single ContentValues that
    // writeToParcel wrote.
    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    public FeedItem() { }

    public FeedItem(JSONObject itemJson) {
        initFromJSON(itemJson);
    }

    // The "id" is read with getString, so a missing id throws before anything is set; the
    // exception is logged and the item stays empty. Verb and published use optString, so absent
    // values arrive as "", and an empty verb becomes UNDEFINED. Nested blocks are stored only when
    // present, so their getters return null otherwise. A block key that holds something other than
    // an object makes getJSONObject throw, and any later blocks are then skipped.
    private void initFromJSON(JSONObject item) {
        try {
            setOid(item.getString("id"));
            setVerb(Verb.fromName(item.optString("verb")));
            setPublished(DateUtility.stringToDate(item.optString("published")));
            if (item.has("actor")) {
                JSONObject actor = item.getJSONObject("actor");
                setActor(actor instanceof JSONObject ? JSONObjectInstrumentation.toString(actor) : actor.toString());
            }
            if (item.has("object")) {
                JSONObject object = item.getJSONObject("object");
                setObject(object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString());
            }
            if (item.has("target")) {
                JSONObject target = item.getJSONObject("target");
                setTarget(target instanceof JSONObject ? JSONObjectInstrumentation.toString(target) : target.toString());
            }

        } catch (JSONException e) {
            CCLogger.warn(TAG, "initFromJSON",
                    "Unable to parse item " + item);
        }
    }

    /**
     * To be used when retrieving the FeedItem from the database
     * @param contentValues feed_item record
     */
    public FeedItem(ContentValues contentValues) {
        // Keeps the caller's map itself rather than a copy, so later setter calls also change that
        // map.
        mContentValues = contentValues;
    }

    public FeedItem(Parcel in) {
        mContentValues = in.readParcelable(ContentValues.class.getClassLoader());
    }

    @Override
    public String toString() {
        // Builds JSON text by concatenation. The id and verb are quoted. The published date is
        // formatted in the selected event's time zone, while storage uses UTC. The actor, object
        // and target bodies are appended unquoted because they already hold JSON text. A null oid
        // yields the quoted text "null".
        String feedItem = "{";
        feedItem += "\"id\":" + "\"" + getOid() + "\"";
        // getVerb never returns null, because fromName falls back to UNDEFINED, so this call
        // cannot throw on an unset verb.
        feedItem += ",\"verb\":" + "\"" + getVerb().getName() + "\"";
        feedItem += ",\"published\":" + "\"" + SyncDateHelper.formatForDB(getPublished(), Event.getSelectedEventTimeZone()) + "\"";

        Actor actor = getActor();
        if (actor != null) {
            feedItem += (",\"actor\":" + actor.body);
        }

        FeedItemObject object = getObject();
        if (object != null ) {
            feedItem += (",\"object\":" + object.body);
        }

        Target target = getTarget();
        if (target != null) {
            feedItem += (",\"target\":" + target.body);
        }

        feedItem += "}";
        return feedItem;
    }

    public String getOid() {
        return mContentValues.getAsString("oid");
    }

    public void setOid(String oid) {
        mContentValues.put("oid", oid);
    }

    // Returns 0 when no "pk" is stored, for example before the first insert in save().
    public long getId() {
        final Long longPrimaryKey = mContentValues.getAsLong("pk");
        return longPrimaryKey == null ? 0 : longPrimaryKey;
    }

    public void setId(long id) {
        mContentValues.put("pk", id);
    }

    public Date getCreatedAt() {
        return getAsUTCDate("created_at");
    }

    public void setCreatedAt(Date dateCreated) {
        putUTC("created_at", dateCreated);
    }

    public void setUpdatedAt(Date updated) {
        putUTC("updated_at", updated);
    }

    // Parses the stored text in UTC. putUTC formats in UTC too, so a date written through putUTC
    // reads back as the same instant.
    public Date getAsUTCDate(String key) {
        return SyncDateHelper.getDate(mContentValues.getAsString(key), DateFormatterConstants.UTC_TZ);
    }

    // A null date stores an explicit null, so a later update clears the column instead of leaving
    // the old value there.
    public void putUTC(String key, Date date) {
        if (date != null) {
            String strVal = SyncDateHelper.formatForDB(date, DateFormatterConstants.UTC_TZ);
            mContentValues.put(key, strVal);
        } else {
            mContentValues.putNull(key);
        }
    }

    public Verb getVerb() {
        // Unknown, empty or missing verb text comes back as UNDEFINED.
        return Verb.fromName(mContentValues.getAsString("verb"));
    }

    // The verb must be non-null, because getName is called on it.
    public void setVerb(Verb verb) {
        mContentValues.put("verb", verb.getName());
    }

    public Date getPublished() {
        return getAsUTCDate("published");
    }

    public void setPublished(Date published) {
        putUTC("published", published);
    }

    @Nullable
    public Actor getActor() {
        // Each call parses a new Actor from the stored text. The result is null only when the key
        // is unset or holds null.
        String actorStr = mContentValues.getAsString("actor");

        if (actorStr == null) {
            return null;
        }

        return new Actor(actorStr);
    }

    public void setActor(String actor) {
        mContentValues.put("actor", actor);
    }

    @Nullable
    public FeedItemObject getObject() {
        String objectStr = mContentValues.getAsString("object");

        if (objectStr == null) {
            return null;
        }

        return new FeedItemObject(objectStr);
    }

    public void setObject(String object) {
        mContentValues.put("object", object);
    }

    public boolean getFlagIncludesYou() {
        // Returns false when there is no object block. Otherwise it returns the "includesYou"
        // value from the object's "flag" block, which defaults to false.
        return getObject() != null && getObject().getFlagIncludesYou();
    }

    public void setRemoved(boolean removed) {
        mContentValues.put("removed", removed);
    }

    public boolean getRemoved() {
        // Returns false when "removed" was never set.
        final Boolean booleanRemoved = mContentValues.getAsBoolean("removed");
        return booleanRemoved == null ? false : booleanRemoved;
    }

    @Nullable
    public Target getTarget() {
        String targetStr = mContentValues.getAsString("target");

        if (targetStr == null) {
            return null;
        }

        return new Target(targetStr);
    }

    public void setTarget(String targetStr) {
        mContentValues.put("target", targetStr);
    }

    // Returns true only when the "activity_feed_comments" feature is enabled, the object block
    // exists and has a "comments" block, the type is text or photo, and commentsUrl is non-empty.
    // For example, a tweet object that has a comments block still falls into the default branch
    // and returns false.
    public boolean isCommentable() {

        if (!ApplicationSettings.isFeatureEnabled("activity_feed_comments")) {
            return false;
        }

        if (getObject() == null) {
            return false;
        }

        else if (getObject().getCommentJson() == null) {
            return false;
        }

        else {
            switch (getObject().getObjectType()) {
                case TEXT:
                case PHOTO:
                    // optString gives "" for a missing "commentsUrl", so this check rejects both a
                    // missing URL and an empty one.
                    if (TextUtils.isEmpty(getObject().getCommentUrl())) {
                        return false;
                    }
                    break;

                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * Object Definition
     */
    public static class FeedItemObject implements FlagIncludesYou{
        private static final String TAG = FeedItemObject.class.toString();
        String body;
        JSONObject JSONBody;
        String oid;
        String objectType;
        String content;
        String remoteImage;
        String thumbLowRes;
        JSONObject likesJson;
        JSONObject commentJson;
        JSONObject flagJson;
        JSONObject thumbnails;
        String commentUrl;
        String flagUrl;
        String likesUrl;
        boolean likesIncludesYou;
        boolean flagIncludesYou;
        int likesTotalCount;
        int commentsTotalCount;

        public FeedItemObject(String body) {
            this.body = body;
            init();
        }

        /**
         * Only the JSONObject constructor can throw here, because the opt* lookups return "",
         * null, false or 0 for absent keys. On a parse failure JSONBody stays null and every field
         * keeps its default. Nested values (thumbLowRes, likes, comments, flag) are read only when
         * their block is a JSON object, so a missing block leaves its URL null, its count 0 and
         * its includesYou false.
         */
        void init() {
            try {
                JSONBody = new JSONObject(body);
                oid = JSONBody.optString("id");
                objectType = JSONBody.optString("objectType");
                content = JSONBody.optString("content");
                JSONBody.optString("link");
                remoteImage = JSONBody.optString("image");
                likesJson = JSONBody.optJSONObject("likes");
                commentJson = JSONBody.optJSONObject("comments");
                flagJson = JSONBody.optJSONObject("flag");
                thumbnails = JSONBody.optJSONObject("thumbnails");

                if (thumbnails != null) {
                    thumbLowRes = thumbnails.optString("lowres");
                    thumbnails.optString("highres");
                }

                if (likesJson != null) {
                    likesUrl = likesJson.optString("likesUrl");
                    likesIncludesYou = likesJson.optBoolean("includesYou");
                    likesTotalCount = likesJson.optInt("totalItems");
                }

                if (commentJson != null) {
                    commentUrl = commentJson.optString("commentsUrl");
                    commentsTotalCount = commentJson.optInt("totalItems");
                }

                if (flagJson != null) {
                    flagUrl = flagJson.optString("flagUrl");
                    flagIncludesYou = flagJson.optBoolean("includesYou");
                }

            } catch (JSONException e) {
                CCLogger.warn(TAG, "init",
                        "Unable to parse body " + body);
            }
        }

        /**
         * Returns the parsed object itself rather than a copy. FeedItem's mutators edit it in
         * place and then serialise it back, and it is null when the body failed to parse.
         */
        public JSONObject getJSONBody() {
            return JSONBody;
        }

        public String getOid() {
            return oid;
        }

        /**
         * Maps the stored type text to the enum, so missing or unrecognised types become
         * UNDEFINED.
         */
        public ObjectType getObjectType() {
            return ObjectType.fromName(objectType);
        }

        public String getContent() {
            return content;
        }

        public String getRemoteImage() {
            return remoteImage;
        }

        public String getThumbLowRes() {
            return thumbLowRes;
        }

        public JSONObject getLikesJson() {
            return likesJson;
        }

        public JSONObject getCommentJson() {
            return commentJson;
        }

        public JSONObject getFlagJson() {
            return flagJson;
        }

        public String getLikesUrl() {
            return likesUrl;
        }

        public String getCommentUrl() {
            return commentUrl;
        }

        public String getFlagUrl() {
            return flagUrl;
        }

        public boolean getLikesIncludesYou() {
            return likesIncludesYou;
        }

        @Override
        public boolean getFlagIncludesYou() {
            return flagIncludesYou;
        }

        public int getLikesTotalCount() {
            return likesTotalCount;
        }

        public int getCommentsTotalCount() {
            return commentsTotalCount;
        }
    }

    /**
     * Actor Definition
     */
    public static class Actor {
        private static final String TAG = Actor.class.toString();
        String body;
        JSONObject JSONBody;
        String oid;
        String ident;
        String displayName;
        String remoteImage;

        Actor(String body) {
            this.body = body;
            init();
        }

        /**
         * Parses the same way as FeedItemObject.init. If the body fails to parse, oid, ident,
         * displayName and remoteImage all stay null.
         */
        void init() {
            try {
                JSONBody = new JSONObject(body);
                oid = JSONBody.optString("id");
                ident = JSONBody.optString("ident");
                JSONBody.optString("objectType");
                displayName = JSONBody.optString("displayName");
                remoteImage = JSONBody.optString("image");

            } catch (JSONException e) {
                CCLogger.warn(TAG, "init",
                        "Unable to parse body " + body);
            }
        }

        public String getOid() {
            return oid;
        }

        public String getIdent() {
            return ident;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getRemoteImage() {
            return remoteImage;
        }
    }

    public static class Target {
        private static final String TAG = Target.class.toString();
        String body;
        String oid;
        String objectType;

        Target(String body) {
            this.body = body;
            init();
        }

        /**
         * The parsed object is local and only oid and objectType are kept from it. On a parse
         * failure both stay null.
         */
        private void init() {
            try {
                JSONObject JSONBody = new JSONObject(body);
                oid = JSONBody.optString("id");
                objectType = JSONBody.optString("objectType");
                JSONBody.optString("displayName");

            } catch (JSONException e) {
                CCLogger.warn(TAG, "init",
                        "Unable to parse body " + body);
            }
        }

        public String getOid() {
            return oid;
        }

        public String getObjectType() {
            // The literal text "null" is reported as no type at all, so callers see null rather
            // than the word.
            if(!TextUtils.isEmpty(objectType) && objectType.equals("null")) {
                return null;
            }
            return objectType;
        }
    }

    public JSONObject getSyncable() {
        return null;
    }

    public void onSyncSuccess(Object obj) {
        //stub
    }

    // Persists the map keyed by oid. It does nothing when no event is selected or the oid is null
    // or empty. When a row with this oid exists, it is updated in place, keeping that row's pk and
    // created_at. Otherwise a new row is inserted with both timestamps set to now.
    public void save() {

        if (Event.isSelectedEventEmpty()) {
            CCLogger.error(TAG, "save FeedItem with tableName: " +
                    "feed_items",
                    "Unable to perform query without a selected event");
            return;
        }

        Date now = new Date();

        if (!StringUtility.isNullOrEmpty(getOid())) {
            final FeedItem exFeedItem = findFirstByOid(this.getOid());

            if (exFeedItem != null) {
                setUpdatedAt(now);
                // Copying pk and created_at from the stored row stops the update from overwriting
                // the original creation time, since every key in the map is written.
                setId(exFeedItem.getId());
                setCreatedAt(exFeedItem.getCreatedAt());

                StorageManager.getInstance().getDatabaseQueryHelper()
                        .update(DBContext.DBContextType.EVENT, "feed_items",
                                mContentValues,
                                String.format("%s = ?", "oid"),
                                new String[]{this.getOid()});
            } else {

                // it's a new FeedItem
                setUpdatedAt(now);
                setCreatedAt(now);
                // Without this, a pk carried over from a parcel or from another row would be
                // inserted explicitly instead of being assigned by the database.
                mContentValues.remove("pk");  // make sure there's no pk before inserting

                final long newId = StorageManager.getInstance().getDatabaseQueryHelper()
                        .insertOrThrow(DBContext.DBContextType.EVENT, "feed_items",
                                "last_sync",
                                mContentValues);

                // Only a non-negative id is stored as pk, so getId stays at its previous value
                // otherwise.
                if (newId >= 0) {
                    setId(newId);
                }
            }

        } else {
            return;
        }

    }

    // Returns null when no event is selected, when no row matches, or when any exception occurs,
    // because exceptions are swallowed. When several rows match, only the first is used.
    public static FeedItem findFirstByOid(String oid) {
        if (Event.isSelectedEventEmpty()) {
            CCLogger.error(TAG, "save FeedItem with tableName: " +
                    "feed_items",
                    "Unable to perform query without a selected event");
            return null;
        }
        Cursor cur = null;
        FeedItem feedItem = null;

        try {
            cur = StorageManager.getInstance().getDatabaseQueryHelper()
                    .query(DBContext.DBContextType.EVENT, true,                                         /* distinct */
                           "feed_items",                                                                /* table_name */
                           null,                                                                        /* columns */
                           String.format("%s = ?", "oid"),                                              /* selection */
                           new String[]{oid},                                                         /* selection_args */
                           null,                                                                        /* group_by */
                           null,                                                                        /* having */
                           null,                                                                        /* order_by */
                           null                                                                         /* limit */ );

            if (cur != null && cur.moveToFirst()) {

                // Copies the row into a new map owned by the returned item, so it stays valid
                // after the cursor closes.
                final ContentValues contentValues = new ContentValues();
                DatabaseQueryHelper.cursorRowToContentValues(cur, contentValues);
                feedItem = new FeedItem(contentValues);
            }
        }
        catch (Exception e) { }
        finally {
            // The cursor is closed on every path, and any failure while closing is ignored.
            if (cur != null) {
                try { cur.close(); } catch (Exception e) {}
            }

        }

        return feedItem;
    }

    // Never returns null. It returns an empty list when no event is selected or nothing matches.
    // If an exception occurs mid-loop, the rows gathered before it are still returned. The query
    // is DISTINCT over all columns with no ordering, so the list follows whatever order the
    // database yields.
    @NonNull
    private static List<FeedItem> getFeedItemsByCriteria(@NonNull String tableName,
                                                               @Nullable String selection,
                                                               @Nullable String[] selectionArgs) {
        List<FeedItem> list = new ArrayList<>();

        if (Event.isSelectedEventEmpty()) {
            CCLogger.error(TAG, "getFeedItemsByCriteria with " +
                    "tableName = " +  tableName + ", " +
                    "selection = " +  selection + ", " +
                    "selectionArgs = " +  Arrays.toString(selectionArgs));
            return list;
        }

        Cursor cur = null;

        try {
            cur = StorageManager.getInstance().getDatabaseQueryHelper()
                    .query(DBContext.DBContextType.EVENT, true,                                         /* distinct */
                           tableName,                                                                   /* table_name */
                           null,                                                                        /* columns */
                           selection,                                                                   /* selection */
                           selectionArgs,                                                               /* selection_args */
                           null,                                                                        /* group_by */
                           null,                                                                        /* having */
                           null,                                                                        /* order_by */
                           null                                                                         /* limit */ );

            if (cur != null && cur.moveToFirst()) {
                do  {
                    final ContentValues contentValues = new ContentValues();
                    DatabaseQueryHelper.cursorRowToContentValues(cur, contentValues);

                    list.add(new FeedItem(contentValues));

                } while(cur.moveToNext());
            }
        }
        catch (Exception e) {
        }
        finally {
            if (cur != null) {
                try { cur.close(); } catch (Exception e) {}
            }

        }
        return list;
    }

    // Returns every row of "feed_items", whatever its verb or removed flag.
    public static List<FeedItem> getAllUnfilteredFeedItems() {
        return getFeedItemsByCriteria("feed_items", null, null);
    }

    public int describeContents() {
        return 0;
    }

    // Only the map is written, and FeedItem(Parcel) reads exactly that one value back.
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mContentValues, 0);
    }

    // Removes all rows of "feed_items" in the event database context and returns the helper's
    // result.
    public static int deleteAllUnfilteredFeeds() {
        return StorageManager.getInstance().getDatabaseQueryHelper()
                                            .deleteAll(DBContext.DBContextType.EVENT, "feed_items");
    }

    // Needs a stored object block that parses, because getObject() and getJSONBody() are
    // dereferenced. A missing "comments" block is created first. For example, with
    // {"comments":{"totalItems":2}}, calling setCommentsCount(3) stores the object again with
    // "totalItems":3. Only the map changes, so call save() to persist.
    public void setCommentsCount(int commentsCount) {
        try {
            FeedItemObject feedObject = this.getObject();
            if (feedObject.getCommentJson() == null) {
                feedObject.commentJson = new JSONObject();
            }

            JSONObject commentJsonObj = feedObject.getCommentJson();
            commentJsonObj.put("totalItems", commentsCount);

            JSONObject feedObjectBody = feedObject.getJSONBody();
            feedObjectBody.put("comments", commentJsonObj);
            setObject(feedObjectBody instanceof JSONObject ? JSONObjectInstrumentation.toString(feedObjectBody) : feedObjectBody.toString());
        } catch (JSONException e) {
            CCLogger.error(TAG, "setCommentsCount", "Unable to put comments count", e);
        }
    }

    // Replaces the whole "flag" block, and passing null removes the key under org.json's put
    // rules. Needs a stored object that parses.
    public void setFlag(JSONObject flagJson) {
        try {
            FeedItemObject feedObject = this.getObject();
            JSONObject feedObjectBody = feedObject.getJSONBody();
            feedObjectBody.put("flag", flagJson);
            setObject(feedObjectBody instanceof JSONObject ? JSONObjectInstrumentation.toString(feedObjectBody) : feedObjectBody.toString());
        } catch (JSONException e) {
            CCLogger.error(TAG, "setFlag", "Unable to put flag", e);
        }
    }

    // Replaces the whole "likes" block in the object and stores the result back in the map. Needs
    // a stored object that parses.
    public void setLikes(JSONObject likesJson) {
        try {
            FeedItemObject feedObject = this.getObject();
            JSONObject feedObjectBody = feedObject.getJSONBody();
            feedObjectBody.put("likes", likesJson);
            setObject(feedObjectBody instanceof JSONObject ? JSONObjectInstrumentation.toString(feedObjectBody) : feedObjectBody.toString());
        } catch (JSONException e) {
            CCLogger.error(TAG, "setLikesCount", "Unable to put likes count", e);
        }
    }

    // Unlike setCommentsCount, this does not create a missing block, so the object must already
    // have a "likes" block.
    public void setLikesCount(int likesCount) {
        try {
            FeedItemObject feedObject = this.getObject();
            JSONObject likesJsonObj = feedObject.getLikesJson();
            likesJsonObj.put("totalItems", likesCount);

            JSONObject feedObjectBody = feedObject.getJSONBody();
            feedObjectBody.put("likes", likesJsonObj);
            setObject(feedObjectBody instanceof JSONObject ? JSONObjectInstrumentation.toString(feedObjectBody) : feedObjectBody.toString());
        } catch (JSONException e) {
            CCLogger.error(TAG, "setLikesCount", "Unable to put likes count", e);
        }
    }

    public void setLikesIncludesYou(boolean likesIncludeYou) {
        try {
            FeedItemObject feedObject = this.getObject();
            // Items with no object or no likes block are left unchanged.
            if (feedObject != null && feedObject.getLikesJson() != null) {
                JSONObject likesJsonObj = feedObject.getLikesJson();
                // Edits the likes block inside the parsed body, so re-serialising the body carries
                // the change.
                likesJsonObj.put("includesYou", likesIncludeYou);

                JSONObject feedObjectBody = feedObject.getJSONBody();
                feedObjectBody.put("likes", likesJsonObj);
                setObject(feedObjectBody instanceof JSONObject ? JSONObjectInstrumentation.toString(feedObjectBody) : feedObjectBody.toString());
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "setLikesCount", "Unable to put likes includesYou", e);
        }
    }

    public void setFlagIncludesYou(boolean flagIncludeYou) {
        try {
            FeedItemObject feedObject = this.getObject();
            // Only an existing flag block is changed; items with no object or no flag block are
            // left as they are.
            if (feedObject != null && feedObject.getFlagJson() != null) {
                JSONObject flagJsonObj = feedObject.getFlagJson();
                flagJsonObj.put("includesYou", flagIncludeYou);

                JSONObject feedObjectBody = feedObject.getJSONBody();
                feedObjectBody.put("flag", flagJsonObj);
                setObject(feedObjectBody instanceof JSONObject ? JSONObjectInstrumentation.toString(feedObjectBody) : feedObjectBody.toString());
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "setFlagIncludesYou", "Unable to put flag includesYou", e);
        }
    }

    // Loads only items whose verb is "share", clears their likes includesYou, and saves each one.
    // Every save runs another lookup by oid before updating. Items without a likes block are still
    // saved, which refreshes their updated_at.
    public static void clearLikesIncludesYouInUnfilteredFeeds() {
        List<FeedItem> feedItems = getFeedItemsByCriteria("feed_items",
                                                          String.format("%s=?", "verb"),
                                                          new String[] {Verb.SHARE.getName()});
        for(FeedItem feedItem : feedItems) {
            feedItem.setLikesIncludesYou(false);
            feedItem.save();
        }
    }

    // Same pass as the likes variant, but for the flag block. Items with verb "post" are never
    // touched.
    public static void clearFlagsIncludesYouInUnfilteredFeeds() {
        List<FeedItem> feedItems = getFeedItemsByCriteria("feed_items",
                                                 String.format("%s=?", "verb"),
                                                 new String[] {Verb.SHARE.getName()});
        for(FeedItem feedItem : feedItems) {
            feedItem.setFlagIncludesYou(false);
            feedItem.save();
        }
    }

    // Matching in fromName is exact and case-sensitive. For example, "Photo" maps to UNDEFINED,
    // and null or empty text maps to UNDEFINED as well.
    public enum ObjectType {
        TWEET("tweet"),
        INSTAGRAM("instagram"),
        FLICKR("flickr"),
        TEXT("text"),
        PHOTO("photo"),
        UNDEFINED("undefined")
        ;

        String name;
        ObjectType(String name) { this.name = name; }

        public static ObjectType fromName(String name) {
            if (name == null || name.isEmpty()) {
                return UNDEFINED;
            }

            if (name.equals(TWEET.name)) {
                return TWEET;
            }

            if (name.equals(INSTAGRAM.name)) {
                return INSTAGRAM;
            }

            if (name.equals(FLICKR.name)) {
                return FLICKR;
            }

            if (name.equals(TEXT.name)) {
                return TEXT;
            }

            if (name.equals(PHOTO.name)) {
                return PHOTO;
            }

            return UNDEFINED;
        }
    }

    // setVerb stores getName(), which fromName reads back, so a stored verb round-trips to the
    // same constant.
    public enum Verb {
        SHARE("share"),
        POST("post"),
        UNDEFINED("undefined")
        ;

        String name;
        Verb(String name) { this.name = name; }
        public String getName() { return name; }

        /**
         * Text that is neither "share" nor "post", including "undefined" itself, ends in the
         * UNDEFINED fallback.
         */
        public static Verb fromName(String name) {
            if (name == null || name.isEmpty()) {
                return UNDEFINED;
            }

            if (name.equals(SHARE.name)) {
                return SHARE;
            }

            if (name.equals(POST.name)) {
                return POST;
            }
            return UNDEFINED;
        }
    }

    // Equality rests only on oid and an exact class match. An item with a null oid equals only
    // itself.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || FeedItem.class != o.getClass()) return false;
        if (getOid() == null) return false;
        FeedItem feedItem = (FeedItem)o;

        return getOid().equals(feedItem.getOid());
    }

    // Uses only oid, to match equals. A null oid hashes to 31 × 1 + 0 = 31.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getOid() == null) ? 0 : getOid().hashCode());
        return result;
    }
}
