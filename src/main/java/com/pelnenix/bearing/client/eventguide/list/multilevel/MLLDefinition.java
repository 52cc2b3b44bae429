/*
 * Mutable paging state for one multi-level list query. offset and limit supply the LIMIT and
 * OFFSET arguments of JavaScriptListQueryCursor.queryResults, and totalRecordCount starts at -1 to
 * mean "not counted yet". The copy constructor copies all three fields, so a copy can move its
 * offset without changing the original.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

/**
 * Paging state of a multi-level list query: the offset of the page to load, the page size and
 * the total number of rows (negative until counted).
 */
public class MLLDefinition {

    public static final int PAGE_SIZE = 25;

    private int offset;
    private int limit = PAGE_SIZE;
    private int totalRecordCount = -1;

    public MLLDefinition() {
    }

    /**
     * Copies offset, page size and total count of another definition.
     */
    public MLLDefinition(MLLDefinition other) {
        this.offset = other.offset;
        this.limit = other.limit;
        this.totalRecordCount = other.totalRecordCount;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getTotalRecordsCount() {
        return totalRecordCount;
    }

    public void setTotalRecordCount(int totalRecordCount) {
        this.totalRecordCount = totalRecordCount;
    }
}
