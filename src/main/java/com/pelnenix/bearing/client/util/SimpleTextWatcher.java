/*
 * Subclasses implement only the one-string overload; the framework callback forwards to it, and
 * the before and after callbacks do nothing.
 */
package com.pelnenix.bearing.client.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher for those who only want the new text: onTextChanged(String) is called on every
 * change.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    public abstract void onTextChanged(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A null sequence is passed on as null, so implementations must allow for it.
        onTextChanged(s == null ? null : s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
