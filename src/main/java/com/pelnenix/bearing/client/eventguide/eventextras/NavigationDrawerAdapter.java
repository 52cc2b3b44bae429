/*
 * Adapts a list of NavigationItemsModel sections to an ExpandableListView: each model is a group
 * and its JSON items are the children. setModels swaps the sections and subscribes one shared
 * observer to each, so a model's notifyObservers triggers notifyDataSetChanged. Groups whose model
 * has no section title render as a zero-height view, so their items appear with no header row;
 * titled groups leave header binding and accessibility text to the model. Child rows are built in
 * code as a title with an optional icon and a trailing badge.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.client.view.util.ColorSetter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * The navigation drawer of an event: one group per {@link NavigationItemsModel} (home, event
 * guide items, my items). Sections without a title show their items without a header row.
 * The list redraws whenever a model publishes new items or badges.
 */
public class NavigationDrawerAdapter extends BaseExpandableListAdapter {

    private final List<NavigationItemsModel> models = new ArrayList<>();
    private final ColorSetter colorSetter = new ColorSetter();
    /**
     * One instance serves all models, so setModels can detach exactly the observer it attached.
     */
    private final Observer modelObserver = (observable, arg) -> notifyDataSetChanged();

    public void setModels(@NonNull List<NavigationItemsModel> newModels) {
        // Old models are detached first so they no longer trigger redraws.
        for (NavigationItemsModel model : models) {
            model.deleteObserver(modelObserver);
        }
        models.clear();
        // Copied into the adapter's own list, so later changes to the caller's list are not seen.
        models.addAll(newModels);
        for (NavigationItemsModel model : models) {
            model.addObserver(modelObserver);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public List<NavigationItemsModel> getModels() {
        return models;
    }

    public boolean hasHeader(int groupPosition) {
        return !TextUtils.isEmpty(models.get(groupPosition).getSectionTitle());
    }

    @Override
    public int getGroupCount() {
        return models.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Reflects the model's last published items, which change only when populateItems
        // publishes on the main thread.
        return models.get(groupPosition).getCount();
    }

    @Override
    public NavigationItemsModel getGroup(int groupPosition) {
        return models.get(groupPosition);
    }

    @Override
    public JSONObject getChild(int groupPosition, int childPosition) {
        return models.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs the group into the high 32 bits and the child into the low ones; for example,
        // group 2 and child 5 give 8589934597.
        return ((long) groupPosition << 32) | childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupTypeCount() {
        // Two group types keep recycled header views and zero-height placeholders apart, so
        // convertView always fits the branch taken in getGroupView.
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // 0 for a titled section, 1 for one without a header.
        return hasHeader(groupPosition) ? 0 : 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        NavigationItemsModel model = models.get(groupPosition);
        if (!hasHeader(groupPosition)) {
            // The placeholder is reused and given zero height each time, so it takes no space in
            // the list.
            View empty = convertView != null ? convertView : new View(parent.getContext());
            empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return empty;
        }
        View header = model.bindHeaderView(LayoutInflater.from(parent.getContext()), convertView, parent, colorSetter, isExpanded);
        // Accessibility text is set after binding so it also applies to a recycled header.
        model.setAccessibilityInfo(isExpanded, header);
        return header;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        LinearLayout row;
        TextView title;
        TextView badge;
        // A recycled row must hold the title at index 0 and the badge at index 1, as built below.
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
            title = (TextView) row.getChildAt(0);
            badge = (TextView) row.getChildAt(1);
        } else {
            // 16 dp in pixels, used as horizontal padding, halved for vertical padding, and as the
            // gap between icon and text.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setCompoundDrawablePadding(padding);
            title.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 lets the title take the space the badge leaves.
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            badge = new TextView(context);
            row.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        JSONObject item = getChild(groupPosition, childPosition);
        title.setText(item != null ? item.optString("title") : "");
        // Only items with image_res get an icon; items made by createListItem alone have none
        // here.
        int iconRes = item != null ? item.optInt("image_res", 0) : 0;
        Drawable icon = iconRes != 0 ? ContextCompat.getDrawable(context, iconRes) : null;
        if (icon != null) {
            // setCompoundDrawablesRelative uses the drawable's bounds as they are, so they are set
            // to a 24 dp square first.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
            icon.setBounds(0, 0, size, size);
        }
        title.setCompoundDrawablesRelative(icon, null, null, null);
        String badgeText = item != null ? item.optString("badge_text", "") : "";
        badge.setText(badgeText);
        // The badge is hidden when badge_text is missing or empty.
        badge.setVisibility(TextUtils.isEmpty(badgeText) ? View.GONE : View.VISIBLE);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
