package com.pelnenix.bearing.client.global.model.list;

/**
 * A list model whose rows include section headers.
 */
public interface ISectionedModel {
    /** The header text of the row, or null when the row is not a header. */
    String getHeaderStringForPosition(int position);
}
