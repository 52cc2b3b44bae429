/*
 * Holds two kinds of work: static helpers that other screens call, and the share flow. share
 * checks availability and login, then either uploads a photo or adds the item as a share; the
 * given callback gets the result on both paths. A photo is read off the main thread, wrapped with
 * form fields in onPostExecute, and sent by uploadJpeg. The selected event and the current user
 * are read from their singletons at call time, not kept here.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Shares posts to the event's activity feed and answers the sharing questions other screens ask.
 * A text post goes as a share of the entity it is about (POST V3_SHARES_URL, see
 * SharesHubHandlerKt.add); a photo post uploads the picture as a multipart form to
 * {@code V3_SHARES_URL/photos} (file part "photo.jpg" with the fields body, entity_type,
 * entity_oid, socials, event_oid, access_token).
 */
public class SocialSharingHandler {

    private static final String TAG = SocialSharingHandler.class.getSimpleName();
    /**
     * Table names are pasted into SQL, so only lowercase letters and underscores pass; anything
     * else, such as a name with a space or a quote, gives null.
     */
    private static final Pattern TABLE_NAME = Pattern.compile("[a-z_]+");

    public SocialSharingHandler() {
    }

    /**
     * True when the selected event does not allow sharing to its feed, or the user is blocked
     * from the event.
     */
    public static boolean isSharingDisabledOrUserBlocked() {
        String eventOid = Event.getSelectedEventOid();
        // No selected event counts as disabled.
        if (eventOid == null) {
            return true;
        }
        // Either feature is enough to allow sharing; only with both off is sharing disabled.
        if (!Event.isFeatureEnabled(Event.Feature.INTERNAL_SHARING) && !Event.isFeatureEnabled(Event.Feature.SOCIAL_FEED)) {
            return true;
        }
        // The block is per event and is checked against the selected event's oid.
        return User.getInstance().isBlockedFromEvent(eventOid);
    }

    /**
     * Tells the user that the item is kept and will be sent once online.
     */
    public static void showOfflineToast(@Nullable CompassItem item) {
        Context context = ApplicationDelegate.getContext();
        // Posted to the main looper so callers on a worker thread can use it.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                Toast.makeText(context, R.string.social_post_offline, Toast.LENGTH_SHORT).show());
    }

    /**
     * The name of the entity a note or share is about (its "name" column; a person's full name).
     */
    @Nullable
    public static String getSharedItemName(@Nullable String tableName, @Nullable String entityOid) {
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(entityOid) || !TABLE_NAME.matcher(tableName).matches()) {
            return null;
        }
        // Person tables have no name column, so the name joins first and last name, turns missing
        // parts into empty text and trims the ends; a row with only a first name gives just that
        // name, with no trailing space. Organizations use organization_name, and every other table
        // must have a name column, or the query throws and the failure is logged.
        String sql = "people".equals(tableName) || "attendees".equals(tableName) || "contacts".equals(tableName)
                ? "SELECT trim(coalesce(first_name, '') || ' ' || coalesce(last_name, '')) AS name FROM " + tableName + " WHERE oid = ?"
                : "organizations".equals(tableName)
                ? "SELECT organization_name AS name FROM organizations WHERE oid = ?"
                : "SELECT name FROM " + tableName + " WHERE oid = ?";
        Cursor cursor = null;
        try {
            // The oid is bound as a parameter, never pasted into the SQL.
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(sql, new String[]{entityOid});
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is read, and its value may still be null.
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "getSharedItemName", "no name for " + tableName + "/" + entityOid + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The screen of a note (nx://notesDetail?oid=…); null without an oid.
     */
    @Nullable
    public static String getNxUrlForNote(@Nullable String noteOid) {
        if (TextUtils.isEmpty(noteOid)) {
            return null;
        }
        // Encoding keeps characters such as & or = in the oid from breaking the query string.
        return "nx://notesDetail?oid=" + Uri.encode(noteOid);
    }

    /**
     * A chooser of the apps that can share the given text (e.g. a detail page's title and link).
     * logParams describe the share for the caller's metrics and are not sent.
     */
    @NonNull
    public Intent getAppChooserShareIntent(@Nullable String chooserTitle, @Nullable String text,
                                           @Nullable Map<String, String> logParams) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // logParams reach only this log line.
        CCLogger.verbose(TAG, "getAppChooserShareIntent", "share " + text + " " + logParams);
        return Intent.createChooser(send, chooserTitle);
    }

    /**
     * Posts the item; the callback hears the outcome.
     */
    public void share(@NonNull SharedItem sharedItem, @NonNull SocialPostCallback callback, @Nullable String metricsContext) {
        // A refusal reaches the caller as an UNAUTHORIZED error through the callback instead of an
        // exception, so it is handled like a failed request.
        if (isSharingDisabledOrUserBlocked() || !AuthenticationHelper.isAuthenticated()) {
            HubError error = new HubError();
            error.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
            callback.didFinishWithError(error);
            return;
        }
        CompassItem item = toCompassItem(sharedItem);
        // Only a PHOTO share with an image is uploaded; a PHOTO share without an image is posted
        // as an ordinary share.
        if (sharedItem.getShareType() == CompassItem.ShareType.PHOTO && sharedItem.getImagePath() != null) {
            uploadPhoto(sharedItem, callback);
        } else {
            SharesHubHandlerKt.add(item, callback);
        }
        // Logged once the request is started, not when it finishes.
        CCLogger.verbose(TAG, "share", "shared " + sharedItem + " from " + metricsContext);
    }

    @NonNull
    private static CompassItem toCompassItem(@NonNull SharedItem sharedItem) {
        CompassItem item = new CompassItem();
        // A missing share type becomes ENTITY.
        item.setShareType(sharedItem.getShareType() == null ? CompassItem.ShareType.ENTITY : sharedItem.getShareType());
        item.setEntityTableName(sharedItem.getEntityTableName());
        item.setEntityRecordOid(sharedItem.getEntityOid());
        item.setMessage(sharedItem.getMessage());
        // Copied into a new list, so later edits to the selection do not change this item.
        item.setSocialNetworks(new ArrayList<>(sharedItem.getSocialNetworkSelection().getEnabledSocialNetworks()));
        // Any image marks the item as a photo attachment waiting to upload, whatever its share
        // type.
        if (sharedItem.getImagePath() != null) {
            item.setAttachmentType(CompassItem.AttachmentType.PHOTO);
            item.setAttachmentPath(sharedItem.getImagePath().toString());
            item.setAttachmentStatus(CompassItem.AttachmentStatus.WAITING_TO_UPLOAD);
        }
        return item;
    }

    private static void uploadPhoto(@NonNull SharedItem sharedItem, @NonNull SocialPostCallback callback) {
        // The read runs on the thread pool, and onPostExecute runs on the main thread, where the
        // request is started.
        new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Void... voids) {
                try (InputStream in = ApplicationDelegate.getContext().getContentResolver().openInputStream(sharedItem.getImagePath())) {
                    // A null stream and any read error both end as a null result, which
                    // onPostExecute reports through the callback as an error.
                    if (in == null) {
                        return null;
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Reads 16 KiB at a time until the end of the stream, holding the whole
                    // picture in memory.
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    return out.toByteArray();
                } catch (IOException | RuntimeException e) {
                    CCLogger.error(TAG, "uploadPhoto", "Unable to read the photo", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(byte[] data) {
                if (data == null) {
                    callback.didFinishWithError(HubError.fromException(new IOException("photo not readable")));
                    return;
                }
                JSONObject options = new JSONObject();
                try {
                    JSONObject params = new JSONObject();
                    params.put("key", "photo.jpg");
                    params.put("body", sharedItem.getMessage() == null ? "" : sharedItem.getMessage());
                    if (sharedItem.getEntityTableName() != null) {
                        // The server receives the model class name, not the table name.
                        params.put("entity_type", EntityMetadata.modelClassNameForTableName(sharedItem.getEntityTableName()));
                    }
                    if (sharedItem.getEntityOid() != null) {
                        params.put("entity_oid", sharedItem.getEntityOid());
                    }
                    JSONArray socials = new JSONArray();
                    for (String network : sharedItem.getSocialNetworkSelection().getEnabledSocialNetworks()) {
                        // Names are lower-cased with a fixed locale so the device language cannot
                        // change them; COMPASS becomes compass. The array is then sent as its JSON
                        // text in a single form field.
                        socials.put(network.toLowerCase(Locale.US));
                    }
                    params.put("socials", socials.toString());
                    // Read when the upload starts, so it is the event selected then, not the one
                    // selected when share was called.
                    params.put("event_oid", Event.getSelectedEventOid());
                    // the upload goes without the client's headers, so the user's token travels as a field
                    params.put("access_token", User.getInstance().getAccessToken());
                    options.put("params", params);
                } catch (JSONException ignored) {
                }
                CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SHARES_URL);
                builder.appendPath("photos");
                String url = builder.toString();
                callback.didStartRequest();
                CompassHttpClient.getInstance().uploadJpeg(url, data, options, callback);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
