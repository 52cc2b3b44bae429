/*
 * Holds the latest value and forwards each delivery to one callback, together with the value
 * delivered before it. While no callback is set, only the newest value is kept and marked pending.
 * Setting a callback later flushes it once, so deliveries made while detached collapse into one
 * call.
 */
package androidx.lifecycle;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

/**
 * App-side view model (kept in the androidx.lifecycle package so it can reach package members) that
 * hands every new result, together with the one it replaces, to a single registered callback.
 *
 * @param <T> type of the data held
 */
public abstract class CallbackViewModel<T> extends ViewModel {

    /**
     * Receives the previous data (null on the first delivery) and the new data.
     */
    public interface ViewModelCallbacks<T> {
        void onDataChanged(@Nullable T oldData, @Nullable T newData);
    }

    private ViewModelCallbacks<T> callback;
    private T data;
    /**
     * Tracks what the callback last saw, not what was last stored. For example, deliverResult(A)
     * with a callback gives (null, A). After clearCallback, deliverResult(B) and deliverResult(C)
     * only store. A new setCallback then gives (A, C), and B is never seen.
     */
    private T lastDeliveredData;
    private boolean hasPendingDelivery;

    /**
     * Sets the callback; data loaded while no callback was set is delivered right away.
     */
    @UiThread
    public void setCallback(@Nullable ViewModelCallbacks<T> callback) {
        this.callback = callback;
        if (callback != null && hasPendingDelivery) {
            hasPendingDelivery = false;
            T old = lastDeliveredData;
            lastDeliveredData = data;
            callback.onDataChanged(old, data);
        }
    }

    @UiThread
    public void clearCallback() {
        this.callback = null;
    }

    @Nullable
    public T getData() {
        return data;
    }

    /**
     * Stores the result and hands it to the callback, or keeps it for the next setCallback.
     */
    @UiThread
    public void deliverResult(@Nullable T result) {
        this.data = result;
        if (callback != null) {
            hasPendingDelivery = false;
            T old = lastDeliveredData;
            lastDeliveredData = result;
            callback.onDataChanged(old, result);
        } else {
            hasPendingDelivery = true;
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        callback = null;
    }
}
