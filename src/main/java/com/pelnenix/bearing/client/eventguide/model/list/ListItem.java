/*
 * Generic row of a sectioned list. Each row stores whether it is a header or a data row, the
 * header text of its section and an optional payload. Type and header are fixed at construction,
 * and only the payload can change through setData.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import androidx.annotation.Nullable;

/**
 * A row of a sectioned list: either a section header or an item carrying data, both knowing the
 * header of the section they belong to.
 */
public class ListItem<T> {

    public enum ListItemType {
        SECTION_HEADER, LIST_ITEM
    }

    private final ListItemType type;
    private final String sectionHeader;
    /**
     * Nullable and the only mutable field; setData may replace it after construction.
     */
    @Nullable
    private T data;

    public ListItem(ListItemType type, String sectionHeader, @Nullable T data) {
        this.type = type;
        this.sectionHeader = sectionHeader;
        this.data = data;
    }

    public ListItemType getType() {
        return type;
    }

    public boolean isSectionHeader() {
        return type == ListItemType.SECTION_HEADER;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    @Nullable
    public T getData() {
        return data;
    }

    public void setData(@Nullable T data) {
        this.data = data;
    }
}
