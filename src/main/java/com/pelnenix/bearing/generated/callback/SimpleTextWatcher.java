package com.pelnenix.bearing.generated.callback;

/**
 * Text watcher of a data-binding layout's text-changed expression: forwards the new text, with the id
 * of the expression, to the binding ({@code _internalCallbackOnTextChanged}).
 */
public final class SimpleTextWatcher extends com.pelnenix.bearing.client.util.SimpleTextWatcher {
    final Listener mListener;
    final int mSourceId;

    public SimpleTextWatcher(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onTextChanged(java.lang.String callbackArg_0) {
        mListener._internalCallbackOnTextChanged(mSourceId, callbackArg_0);
    }

    public interface Listener {
        void _internalCallbackOnTextChanged(int sourceId, java.lang.String callbackArg_0);
    }
}
