/*
 * Builds its view in code: a ScrollView holding one vertical LinearLayout, kept in a field so
 * refresh can clear and refill it. The first fill happens in onViewCreated. Subclasses call
 * refresh after any change, so fill always starts from an empty column. The add helpers append a
 * row to the given column and return it for further styling, and dp converts sizes using the
 * display density.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the debug screens: a scrolling column that the subclass fills in {@link #fill(LinearLayout)}
 * and refills on {@link #refresh()}.
 */
public abstract class BaseDebugFragment extends Fragment {
    /**
     * Set in onCreateView and null before that, which refresh checks.
     */
    private LinearLayout column;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        column.setPadding(padding, padding, padding, padding);
        // A wrap-content height lets the column grow taller than the screen, so the ScrollView can
        // scroll it.
        scrollView.addView(column, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The column exists here because onCreateView has already run.
        refresh();
    }

    /**
     * Rebuilds the screen's rows.
     */
    protected void refresh() {
        // Skips when the view is not built yet or the fragment is not attached to a context.
        if (column == null || getContext() == null) {
            return;
        }
        column.removeAllViews();
        fill(column);
    }

    protected abstract void fill(@NonNull LinearLayout column);

    protected TextView addHeader(@NonNull LinearLayout column, CharSequence text) {
        TextView header = addText(column, text);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        header.setPadding(0, dp(16), 0, dp(4));
        return header;
    }

    protected TextView addText(@NonNull LinearLayout column, CharSequence text) {
        TextView textView = new TextView(column.getContext());
        textView.setText(text);
        // Selectable so that shown values can be copied.
        textView.setTextIsSelectable(true);
        textView.setPadding(0, dp(4), 0, dp(4));
        column.addView(textView);
        return textView;
    }

    protected Button addButton(@NonNull LinearLayout column, CharSequence text, View.OnClickListener listener) {
        Button button = new Button(column.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        column.addView(button);
        return button;
    }

    protected int dp(int value) {
        // Example: 16 dp at density 2.75 gives 44 px after rounding. This needs an attached
        // fragment, because requireContext throws otherwise.
        return Math.round(value * requireContext().getResources().getDisplayMetrics().density);
    }
}
