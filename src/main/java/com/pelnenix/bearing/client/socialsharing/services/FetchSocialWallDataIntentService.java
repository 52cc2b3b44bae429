/*
 * Runs social-wall fetches as queued background work. refreshSocialWall and loadMoreSocialWall
 * enqueue an intent tagged with an action, and onHandleWork reads the opened event's feeds JSON,
 * picks a URL, downloads a page of items and stores it. A refresh uses the "social" feed URL,
 * replaces all stored items and announces itself with a local broadcast. A load-more uses the
 * next-page URL saved by the previous fetch, adds items and notifies observers of the event's item
 * Uri, so it depends on an earlier fetch having stored that URL.
 */
package com.pelnenix.bearing.client.socialsharing.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SocialWallItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.json.JSONRequester;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSocialWallDataIntentService extends JobIntentService {

    private static final String TAG = FetchSocialWallDataIntentService.class.getSimpleName();

    public static void refreshSocialWall(Context context) {
        Intent intent = new Intent(context, FetchSocialWallDataIntentService.class);
        intent.putExtra("action", "refresh");
        enqueueWork(context, intent);
    }

    public static void loadMoreSocialWall(Context context) {
        Intent intent = new Intent(context, FetchSocialWallDataIntentService.class);
        intent.putExtra("action", "loadMore");

        enqueueWork(context, intent);
    }

    public static void enqueueWork(Context context, Intent workIntent) {
        // Both entry points use this one job id, so refresh and load-more requests share a single
        // work queue.
        enqueueWork(context, FetchSocialWallDataIntentService.class, R.id.fetch_social_wall_data_service_job, workIntent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getStringExtra("action");

        OpenedEvent oe = new OpenedEvent();
        JSONObject resultJson = oe.getJSON();

        // Without opened-event JSON or a parsable "feeds" object there is nothing to fetch from,
        // so the work ends with no broadcast or notification.
        if (resultJson == null) {
            return;
        }

        String serializedFeeds = resultJson.optString("feeds");
        if (TextUtils.isEmpty(serializedFeeds)) {
            return;
        }


        JSONObject feeds;
        try {
            feeds = new JSONObject(serializedFeeds);
        } catch (JSONException e) {
            return;
        }

        String oid = oe.getOid();

        switch (action) {
            case "refresh":
                JSONObject result = fetchSocialWallContent("refresh", feeds);
                parseAndSaveResult("refresh", result);

                // Sent after the save attempt even when nothing was fetched, so listeners reload
                // from storage in either case.
                Intent socialWallRefreshIntent = new Intent("com.pelnenix.socialwall.refreshed");
                LocalBroadcastManager.getInstance(this).sendBroadcast(socialWallRefreshIntent);
                break;

            case "loadMore":
                JSONObject nextPageResult = fetchSocialWallContent("loadMore", feeds);
                parseAndSaveResult("loadMore", nextPageResult);

                Uri activityFeedUri = EventContentProvider.buildEntityUri(oid, "socialwall_items").build();
                ApplicationDelegate.getContext().getContentResolver().notifyChange(activityFeedUri, null);
                break;
        }

    }

    /**
     * On refresh the whole table is cleared first so only the new first page remains. Each item is
     * deleted by oid before insert, so an item already stored from an earlier page is replaced,
     * not duplicated. If "items" is missing or an item fails to parse, a warning is logged, items
     * inserted before the failure stay, and the next-page URL is still saved.
     */
    private void parseAndSaveResult(String action, JSONObject result) {
        if (result != null) {
            try {
                JSONArray items = result.getJSONArray("items");
                if ("refresh".equals(action)) {
                    StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContext.DBContextType.EVENT, "socialwall_items");
                }
                for (int i = 0; i < items.length(); i++) {
                    SocialWallItem item = new SocialWallItem(items.getJSONObject(i));
                    StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "socialwall_items", "oid = ?", new String[]{item.getOid()});
                    StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(DBContext.DBContextType.EVENT, "socialwall_items", "published", item.getContentValues());
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "parseAndSaveResult", "Unable to save social wall items " + result);
            }
            // A missing "next" stores an empty string. The following load-more then gets an empty
            // URL, fetchSocialWallContent returns null, nothing is saved, and the item Uri is
            // still notified.
            EventSetting.saveSettingValueForName(result.optString("next", ""), "socialWallItemsNextPageUrl");
        }
    }

    @Nullable
    protected String getSocialWallUrl(@NonNull JSONObject feeds, String action) {
        String urlForFetching = "";
        switch (action) {
            case "refresh":
                urlForFetching = feeds.optString("social", "");
                break;
            case "loadMore":
                urlForFetching = EventSetting.settingValueForName("socialWallItemsNextPageUrl");
                break;
        }
        return urlForFetching;
    }

    protected JSONObject fetchSocialWallContent(String action, @NonNull JSONObject feeds) {
        String urlForFetching = getSocialWallUrl(feeds, action);

        // A null or empty URL yields null, which parseAndSaveResult skips.
        if (TextUtils.isEmpty(urlForFetching)) {
            return null;
        }

        SocialWallJSONRequester jsonRequester = new SocialWallJSONRequester(urlForFetching);
        return jsonRequester.requestJson();
    }

    /**
     * Gives the shared JSONRequester request logic the fixed URL it was built with.
     */
    public static class SocialWallJSONRequester extends JSONRequester {
        private final String url;

        public SocialWallJSONRequester(@NonNull String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }
}
