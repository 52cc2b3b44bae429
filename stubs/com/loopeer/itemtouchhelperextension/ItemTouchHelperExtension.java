// Stand-in for loopeer's ItemTouchHelperExtension library (not served by the registry), written on
// androidx's ItemTouchHelper: a swipe slides the row at most by its Extension action width; released
// past the callback's swipe threshold (a fraction of that width) the row stays open showing its
// actions, otherwise it slides back. Only one row is open at a time.
package com.loopeer.itemtouchhelperextension;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.ItemTouchUIUtil;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchHelperExtension extends ItemTouchHelper {

    public abstract static class Callback {
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        public static ItemTouchUIUtil getDefaultUIUtil() {
            return ItemTouchHelper.Callback.getDefaultUIUtil();
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                       RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        /** Fraction of the action width a released swipe must pass to stay open. */
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            return 0.5f;
        }

        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            getDefaultUIUtil().onDraw(c, recyclerView, viewHolder.itemView, dX, dY, actionState, isCurrentlyActive);
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            getDefaultUIUtil().clearView(viewHolder.itemView);
        }
    }

    public abstract static class SimpleCallback extends Callback {
        private final int dragDirs;
        private final int swipeDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            this.dragDirs = dragDirs;
            this.swipeDirs = swipeDirs;
        }

        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return swipeDirs;
        }

        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return dragDirs;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(getDragDirs(recyclerView, viewHolder), getSwipeDirs(recyclerView, viewHolder));
        }
    }

    private final Adapter adapter;

    public ItemTouchHelperExtension(Callback callback) {
        this(new Adapter(callback));
    }

    private ItemTouchHelperExtension(Adapter adapter) {
        super(adapter);
        this.adapter = adapter;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        adapter.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    /** Slides the open row (if any) back. */
    public void closeOpenedPreItem() {
        adapter.closeOpened();
    }

    private static final class Adapter extends ItemTouchHelper.Callback {
        private final Callback callback;
        private RecyclerView recyclerView;
        private RecyclerView.ViewHolder opened;
        private RecyclerView.ViewHolder active;
        private float lastDx;

        Adapter(Callback callback) {
            this.callback = callback;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            return callback.getMovementFlags(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {
            return callback.onMove(recyclerView, viewHolder, target);
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // never reached: rows are not swiped away (see the thresholds below)
        }

        @Override
        public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
            return Float.MAX_VALUE;
        }

        @Override
        public float getSwipeEscapeVelocity(float defaultValue) {
            return Float.MAX_VALUE;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder != null) {
                if (opened != null && opened != viewHolder) {
                    closeOpened();
                }
                active = viewHolder;
                lastDx = viewHolder == opened ? -actionWidth(viewHolder) : 0;
            }
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
            float x = dX;
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                float width = actionWidth(viewHolder);
                if (isCurrentlyActive) {
                    x = Math.max(-width, Math.min(width, dX));
                    lastDx = x;
                } else {
                    if (viewHolder == active) {
                        // released: stay open past the threshold, else slide back
                        active = null;
                        boolean open = Math.abs(lastDx) >= width * callback.getSwipeThreshold(viewHolder);
                        if (open) {
                            opened = viewHolder;
                            callback.onSwiped(viewHolder, lastDx < 0 ? ItemTouchHelper.START : ItemTouchHelper.END);
                        } else if (opened == viewHolder) {
                            opened = null;
                        }
                    }
                    if (viewHolder == opened) {
                        x = lastDx < 0 ? -width : width;
                    } else {
                        x = Math.max(-width, Math.min(width, dX));
                    }
                }
            }
            callback.onChildDraw(c, recyclerView, viewHolder, x, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            if (viewHolder != opened) {
                callback.clearView(recyclerView, viewHolder);
            }
        }

        void closeOpened() {
            RecyclerView.ViewHolder holder = opened;
            opened = null;
            if (holder != null && recyclerView != null) {
                callback.onChildDraw(new Canvas(), recyclerView, holder, 0f, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, false);
                callback.clearView(recyclerView, holder);
            }
        }

        private float actionWidth(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof Extension) {
                return ((Extension) viewHolder).getActionWidth();
            }
            return viewHolder.itemView.getWidth();
        }
    }
}
