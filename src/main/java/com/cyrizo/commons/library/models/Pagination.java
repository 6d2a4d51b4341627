package com.cyrizo.commons.library.models;

/**
 * Pagination attributes to be used if the request returns an array of items
 */
public class Pagination {
    /**
     * Maximum number of items to be retrieved
     */
    public long limit = -1;

    /**
     * Offset of items to be retrieved
     */
    public long offset = -1;

    /**
     * Total number of items of the requested resource
     */
    public long totalRecords = -1;
}
