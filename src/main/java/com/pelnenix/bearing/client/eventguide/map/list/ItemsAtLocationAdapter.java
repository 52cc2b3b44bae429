/*
 * Renders the rows of a cursor model listing the places, organizations and activities found at a
 * map location, and builds the link each row opens. Each row is copied into a ContentValues, and
 * the columns it holds decide its kind: a "name" column means a location, "organization_name" an
 * organization, and anything else an activity. getName and generateUrl test the columns in the
 * same order, so a row's title and its link always agree on its kind. Only activity rows get a
 * date subtitle, and the icon view is hidden on every row.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.controller.list.AListWithPendingViewAdapter;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.date.DateUtility;

public class ItemsAtLocationAdapter extends AListWithPendingViewAdapter {

	public ItemsAtLocationAdapter() {
		super();
		Event.getSelectedEventTimeZone();
	}

	/**
	 * Reuses the recycled view when one is given and inflates a new row otherwise. It returns null
	 * when there is no context or inflation yields nothing.
	 */
	@Override
	@Nullable
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			Context context = parent.getContext();
			if (context == null) {
				return null;
			}
			LayoutInflater li = LayoutInflater.from(context);
			view = li.inflate(R.layout.list_item_guide_left_image, parent, false);
			if (view == null) {
				return null;
			}
		}

		ViewHolder holder;
		// The ViewHolder stays in the view's tag, so findViewById runs only the first time a view
		// is filled.
		holder = (ViewHolder)view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.list_item_title);
			holder.subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
			holder.icon = (ImageView) view.findViewById(R.id.list_item_async_image);
			view.setTag(holder);
		}

		fillView(position, (CursorModel) getModel(), holder);

		return view;
	}

	/**
	 * When the model is null or the item at the position is not a Cursor, the method returns early
	 * and the views keep whatever text they held.
	 */
	@NonNull
	private void fillView(int position, CursorModel<?> itemsAtLocationModel, @NonNull ViewHolder holder) {

		if (itemsAtLocationModel == null) {
			return;
		}

		if (itemsAtLocationModel.getItem(position) instanceof Cursor) {
			Cursor cursor = (Cursor)itemsAtLocationModel.getItem(position);

			//Load cursor columns into a ContentValues object
			ContentValues vals = new ContentValues();
			// Copying the row into vals lets the helpers below test for a column's presence by key
			// instead of by cursor index.
			DatabaseQueryHelper.cursorRowToContentValues(cursor, vals);

			String name = getName(vals);
			holder.title.setText(name);

			String subTitle = getFormattedStartEndDate(vals);
			holder.subtitle.setText(subTitle);
			// GONE, not INVISIBLE, so that rows without a date collapse to the title's height.
			if (!TextUtils.isEmpty(subTitle)) {
				holder.subtitle.setVisibility(View.VISIBLE);
			} else {
				holder.subtitle.setVisibility(View.GONE);
			}

			holder.icon.setVisibility(View.GONE);
		}
	}

	/**
	 * The first column present wins: "name", then "organization_name", then "activity_name". When
	 * none of them is present, getAsString returns null for the missing key.
	 */
	@Nullable
	protected String getName(@NonNull ContentValues vals) {
		if (vals.containsKey("name")) {
			return vals.getAsString("name");
		} else if (vals.containsKey("organization_name")) {
			return vals.getAsString("organization_name");
		} else {
			return vals.getAsString("activity_name");
		}
	}

	@Nullable
	protected String getFormattedStartEndDate(@NonNull ContentValues vals) {
		// Only activity rows carry dates, so a row with an "activity_name" column gets a formatted
		// start and end. Every other row gets null, which fillView hides.
		if (vals.containsKey("activity_name")) {
			return DateUtility.formatDisplayableStartAndEndDate(vals.getAsString("start_datetime"), vals.getAsString("end_datetime"));
		}
		return null;
	}

	/**
	 * Builds an nx url that opens the map or detail card for the given row.
	 * @return the nx url
	 */
	public static String generateUrl(ContentValues vals) {

		String dataType;
		String tableBaseName;

		// This uses the same column order as getName, so the link points at the same kind of
		// entity that the title names.
		if (vals.containsKey("name")) {
			dataType = "locations";
		} else if (vals.containsKey("organization_name")) {
			dataType = "organizations";
		} else {
			dataType = "activities";
		}

		// The table name comes from EntityMetadata, and that name decides both the scheme and the
		// tableName parameter.
		tableBaseName = EntityMetadata.baseTableNameFor(dataType);
		String oid = vals.getAsString("oid");

		if (tableBaseName.equals("maps")) {
			return String.format("%s/?tableName=%s&oid=%s", "nx://map", tableBaseName, oid);
		} else {
			return String.format("%s/?tableName=%s&oid=%s", "nx://detail", tableBaseName, oid);
		}
	}


	/**
	 * Holds the row's views, filled once per inflated view and cached in its tag.
	 */
	protected static class ViewHolder {
		TextView title;
		TextView subtitle;
		ImageView icon;
	}


}
