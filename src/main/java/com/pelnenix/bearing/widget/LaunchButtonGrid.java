package com.pelnenix.bearing.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launch area of the event's home on tablets: one launch button per viewable launch item
 * ({@link LaunchButtonDataSource}), in a grid. A tapped button goes to the screen's activity when it
 * listens for clicks (the button's tag is its launch item).
 */
public class LaunchButtonGrid extends GridLayout {
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    private final Handler main = new Handler(Looper.getMainLooper());

    public LaunchButtonGrid(Context context) {
        super(context);
    }

    public LaunchButtonGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // the launch items come from the event database
        LOADER.execute(() -> {
            List<?> items = new LaunchButtonDataSource().getLaunchItems();
            main.post(() -> showButtons(items));
        });
    }

    private void showButtons(List<?> items) {
        if (!isAttachedToWindow() || items == null) {
            return;
        }
        removeAllViews();
        for (Object item : items) {
            if (item instanceof LaunchItem) {
                View button = LaunchButtonDataSource.inflateItem((LaunchItem) item, this);
                if (button != null) {
                    addView(button);
                }
            }
        }
    }
}
