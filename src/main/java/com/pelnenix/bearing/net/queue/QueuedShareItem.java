package com.pelnenix.bearing.net.queue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A write to the server (POST, PUT or DELETE of one model row) held back for a later upsync. It
 * keeps the row's class, table and oid, so the row is read again from the database when sent, and
 * is stored as JSON in the upsync cache.
 */
public class QueuedShareItem {
    private static final String TAG = QueuedShareItem.class.getSimpleName();

    public enum Method {POST, PUT, DELETE}

    private final Method method;
    private final String url;
    private final String oid;
    private final String tableName;
    private final String className;
    private Date updatedAt;

    public QueuedShareItem(@NonNull Method method, String url, @Nullable SyncObject item) {
        this.method = method;
        this.url = url;
        this.oid = item != null ? item.getOid() : null;
        this.tableName = item != null ? item.getTableName() : null;
        this.className = item != null ? item.getClass().getName() : null;
        Date itemUpdatedAt = item != null ? item.getUpdatedAt() : null;
        this.updatedAt = itemUpdatedAt != null ? itemUpdatedAt : new Date();
    }

    private QueuedShareItem(Method method, String url, String oid, String tableName, String className, Date updatedAt) {
        this.method = method;
        this.url = url;
        this.oid = oid;
        this.tableName = tableName;
        this.className = className;
        this.updatedAt = updatedAt;
    }

    public static QueuedShareItem fromJson(@NonNull JSONObject json) throws JSONException {
        return new QueuedShareItem(
                Method.valueOf(json.getString("method")),
                json.getString("url"),
                json.isNull("oid") ? null : json.getString("oid"),
                json.isNull("table_name") ? null : json.getString("table_name"),
                json.isNull("class_name") ? null : json.getString("class_name"),
                new Date(json.optLong("updated_at", System.currentTimeMillis())));
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("method", method.name());
            json.put("url", url);
            json.put("oid", oid);
            json.put("table_name", tableName);
            json.put("class_name", className);
            json.put("updated_at", updatedAt.getTime());
        } catch (JSONException e) {
            CCLogger.error(TAG, "toJSON", "Error writing queued item", e);
        }
        return json;
    }

    public Method getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getOid() {
        return oid;
    }

    public String getTableName() {
        return tableName;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdateDateToCurrentDate() {
        this.updatedAt = new Date();
    }

    /** The row as it is stored now, or null when it no longer exists or its class is unknown. */
    @Nullable
    public SyncObject getItem() {
        if (className == null || oid == null) {
            return null;
        }
        try {
            Class<? extends SyncObject> clazz = Class.forName(className).asSubclass(SyncObject.class);
            return SyncObject.findFirstByOid(clazz, oid);
        } catch (ClassNotFoundException | ClassCastException e) {
            CCLogger.error(TAG, "getItem", "Unknown item class " + className, e);
            return null;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("QueuedShareItem[method=%s, url=%s, table=%s, oid=%s]", method, url, tableName, oid);
    }
}
