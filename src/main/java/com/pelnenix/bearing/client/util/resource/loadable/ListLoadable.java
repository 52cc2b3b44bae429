/*
 * Describes a list image by its remote URL and a local file path derived from that URL, and
 * reports it present only once that file exists on disk. The constructor normalises the URL once
 * and computes the path from it, so both getters return fixed values. The load callbacks keep no
 * state.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.BucketUtil;

import java.io.File;

/**
 * Loadable of a remote image shown in lists (event icons, list thumbnails, documents): its local copy
 * lives under the app's or the event's asset folder, at a path made from the URL's host and path.
 */
public class ListLoadable extends BaseLoadable {

    private final String assetUrl;
    private final String assetPath;

    public ListLoadable(String url) {
        this(url, DBContext.DBContextType.EVENT);
    }

    public ListLoadable(String url, DBContext.DBContextType dbContextType) {
        // An empty or null URL leaves both the URL and the path null, which makes exists() false.
        this.assetUrl = TextUtils.isEmpty(url) ? null : BucketUtil.parseBucketFlag(url);
        this.assetPath = localPathFor(assetUrl, dbContextType);
    }

    /**
     * Builds folder/host/path and makes it absolute. For example, host "cdn", path "/icons/a
     * b.png" and the EVENT context give "list_assets/cdn/icons/a_b.png". The query string is not
     * part of getPath, so URLs that differ only in their query map to the same file.
     */
    private static String localPathFor(String url, DBContext.DBContextType dbContextType) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // A path ending in "/" names no file, so there is no local path.
        if (TextUtils.isEmpty(path) || path.endsWith("/")) {
            return null;
        }
        // URLs without a host are stored under "local".
        String host = uri.getHost() == null ? "local" : uri.getHost();
        String folder = dbContextType == DBContext.DBContextType.APP ? "app_assets" : "list_assets";
        String relative = folder + "/" + host + path;
        // Every character other than letters, digits, dot, underscore, slash and hyphen becomes an
        // underscore. Slashes are kept, so the URL's folder structure remains on disk.
        return FilesystemUtil.getFullLocalPathFor(relative.replaceAll("[^A-Za-z0-9._/-]", "_"));
    }

    @Override
    public String getAssetUrl() {
        return assetUrl;
    }

    @Override
    public String getAssetPath() {
        return assetPath;
    }

    @Override
    public int getId() {
        // Zero means no bundled resource id; LocalLoadableProvider decodes a resource only when
        // the id is nonzero.
        return 0;
    }

    @Override
    public boolean exists() {
        return !TextUtils.isEmpty(assetPath) && new File(assetPath).exists();
    }

    @Override
    public boolean isBundled() {
        return false;
    }

    @Override
    public boolean isIcon() {
        return true;
    }

    @Override
    public void didStartLoad(boolean isAsync) {
        // nothing to track
    }

    @Override
    public void didFinishLoad(boolean isAsync) {
        // nothing to track
    }

    @Override
    public void didFailLoad(boolean isAsync) {
        // nothing to track
    }
}
