/*
 * Shows JSON items in a ListView. getCount and getItem read from the model held by
 * ADataSourceAdapter when one is set, and otherwise from the JSON array passed in. getView reuses
 * or inflates the row layout and copies each from-key's text into the view with the matching
 * to-id, hiding views that get no text. It then hands the row to the image binder and, when one is
 * set, to the bookmark helper. The bitmap handler and bookmark helper are set after construction
 * and affect only rows bound after that.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A SimpleAdapter for JSON rows: each row is the layout with the text views "to" filled from the
 * keys "from" of the row's JSON object, its image set by the image binder and, when a bookmark
 * helper is set, its bookmark button wired. Rows come from the model when one is set, else from the
 * JSON array given.
 */
public class JSONListAdapter extends ADataSourceAdapter {

    private final Context context;
    private final JSONArray data;
    @LayoutRes
    private final int layoutId;
    /**
     * Keys read from each JSON item, paired by index with to; only as many pairs as the shorter
     * array holds are bound.
     */
    private final String[] from;
    private final int[] to;
    @Nullable
    private final RemoteImageBinder imageBinder;
    /**
     * Passed as is to the image binder; while it is null the binder clears the row's image.
     */
    @Nullable
    private ILoadableHandler bitmapHandler;
    @Nullable
    private BookmarkHelper bookmarkHelper;

    public JSONListAdapter(Context context, @Nullable JSONArray data, @LayoutRes int layoutId, String[] from, int[] to,
                           @Nullable RemoteImageBinder imageBinder) {
        this.context = context;
        this.data = data;
        this.layoutId = layoutId;
        this.from = from;
        this.to = to;
        this.imageBinder = imageBinder;
    }

    public void setBitmapHandler(@Nullable ILoadableHandler bitmapHandler) {
        this.bitmapHandler = bitmapHandler;
    }

    public void setBookmarkHelper(@Nullable BookmarkHelper bookmarkHelper) {
        this.bookmarkHelper = bookmarkHelper;
    }

    @Override
    public int getCount() {
        // A model on the base adapter wins over the array, so the array is used only while no
        // model is set.
        if (getModel() != null) {
            return super.getCount();
        }
        return data == null ? 0 : data.length();
    }

    @Override
    public Object getItem(int position) {
        if (getModel() != null) {
            return super.getItem(position);
        }
        // JSONArray.opt gives null for a position outside the array, so such a row is bound as
        // empty instead of throwing.
        return data == null ? null : data.opt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }

        Object item = getItem(position);
        // Anything that is not a JSONObject, such as a plain string in the array, is bound like a
        // missing item, which blanks every text view.
        JSONObject json = item instanceof JSONObject ? (JSONObject) item : null;

        // Example: from with three keys and to with two ids binds only the first two pairs and
        // ignores the third key.
        for (int i = 0; i < from.length && i < to.length; i++) {
            View view = row.findViewById(to[i]);
            if (view instanceof TextView) {
                // A missing key and a JSON null both give null text, so the view is hidden.
                // Without the isNull check a JSON null would show up as the text "null".
                String text = json == null || json.isNull(from[i]) ? null : json.optString(from[i], null);
                ((TextView) view).setText(text);
                view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }

        if (imageBinder != null) {
            imageBinder.bind(row, json, bitmapHandler);
        }

        if (bookmarkHelper != null) {
            View button = row.findViewById(bookmarkHelper.getButtonResource());
            if (button instanceof ImageButton) {
                ImageButton bookmarkButton = (ImageButton) button;
                // Only a button with no tag yet goes through initButton; a recycled row's button
                // that already carries a tag is not set up again.
                if (bookmarkButton.getTag() == null) {
                    bookmarkHelper.initButton(bookmarkButton);
                }
                // The helper decides per item whether a bookmark can be shown; a false result
                // hides the button for this row, including rows with no JSON item.
                boolean prepared = bookmarkHelper.loadBookmark(bookmarkButton, json, this);
                bookmarkButton.setVisibility(prepared ? View.VISIBLE : View.GONE);
            }
        }
        return row;
    }
}
