/*
 * Looks up a string resource id by name through reflection on R.string. It tries the name with "_"
 * and the helper's context added first, then the plain key. For example, key "title" with context
 * "session" tries title_session and then title.
 */
package com.pelnenix.util;

import android.content.res.Resources;

import com.pelnenix.bearing.R;

import java.lang.reflect.Field;

/**
 * Picks the string resource for a key in a given context (an entity name such as "session"):
 * "key_context" when the app has such a string, else the generic "key".
 */
public class LocalizationResIdHelper {
    private final String context;

    public LocalizationResIdHelper(String context) {
        this.context = context;
    }

    public String getContext() {
        return context;
    }

    /**
     * The string resource id for key, preferring the context-specific variant; 0 if neither exists.
     */
    public int getStringResId(Resources resources, String key) {
        if (key == null) {
            return 0;
        }
        // A null or empty context skips the specific lookup and goes straight to the generic key.
        if (context != null && !context.isEmpty()) {
            int specific = stringId(key + "_" + context);
            if (specific != 0) {
                return specific;
            }
        }
        return stringId(key);
    }

    private static int stringId(String name) {
        try {
            // getField finds only public fields, which matches the generated R.string ids. A name
            // with no resource throws NoSuchFieldException, which becomes 0.
            Field field = R.string.class.getField(name);
            return field.getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // 0 is never a valid resource id, so callers can use it to mean "no string".
            return 0;
        }
    }
}
