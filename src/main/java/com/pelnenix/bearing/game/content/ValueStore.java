/*
 * Wraps a possibly null ContentValues and reads typed values from it, with an optional default
 * passed as the first vararg. GameInfo keeps its row in one of these and reads every field through
 * it.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentValues;

/**
 * Simple helper class to deserialize ContentValues in an easy way
 */
public class ValueStore {

    private ContentValues values = null;

    public void setValues( ContentValues values ) {
        this.values = values;
    }

    /**
     * The default is used only when no ContentValues is set. With values set, a missing key yields
     * whatever ContentValues.getAsString returns.
     */
    public String getAsString( String key, String... defValue ){
        if(values == null) {
            return ( defValue.length > 0 ) ? defValue[0] : null;
        }

        return values.getAsString(key);
    }

    public Integer getAsInteger( String key, Integer... defValue ) {
        // The first vararg is the default, or 0 if none is given. It is used both when no values
        // are set and when the key is absent or does not convert.
        int defaultValue = ( defValue.length > 0 ) ? defValue[0] : 0;

        if(values == null){
            return defaultValue;
        }

        Integer output = values.getAsInteger(key);
        output = (output != null) ? output : defaultValue;
        return output;
    }

    public Boolean getAsBoolean( String key, Boolean... defValue ) {
        boolean defaultValue = ( defValue.length > 0 ) ? defValue[0] : false;

        if(values == null){
            return defaultValue;
        }

        // Workaround for SQLite having no boolean binding
        String output = values.getAsString(key);
        // Integers stored as 1 or 0, as GameInfo.parse stores "enabled", are read through their
        // string form. Anything else falls back to ContentValues.getAsBoolean and then to the
        // default.
        if ( "1".equals(output) ) return true;
        if ( "0".equals(output) ) return false;

        Boolean output2 = values.getAsBoolean(key);
        output2 = (output2 != null) ? output2 : defaultValue;
        return output2;
    }

    public ContentValues getValues(){
        return values;
    }
}
