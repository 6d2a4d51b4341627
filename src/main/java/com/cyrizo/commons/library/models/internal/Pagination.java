package com.cyrizo.commons.library.models.internal;

/**
 * Description: Used as a result of each request that requires querying to a resource that is of type
 * Array. This class includes information about pagination of the result that returns from server.
 */

public class Pagination {
    private long limit = -1;
    private long offset = 0;
    /**
     * Stays -1 when built with the two-argument constructor. Both constructors always set limit
     * and offset explicitly.
     */
    private long totalRecords = -1;

    public Pagination(long limit, long offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public Pagination(long limit, long offset, long totalRecords) {
        this(limit, offset);
        this.totalRecords = totalRecords;
    }

    public long getLimit() {
        return limit;
    }

    public long getOffset() {
        return offset;
    }

    public long getTotalRecords() {
        return totalRecords;
    }
}
