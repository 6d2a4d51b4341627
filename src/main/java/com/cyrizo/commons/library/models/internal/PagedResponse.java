/*
 * Immutable pairing of one page's items with the Pagination reported for it. The list is stored as
 * passed rather than copied, so later changes to it show through getItems.
 */
package com.cyrizo.commons.library.models.internal;

import java.util.ArrayList;

/**
 * One page of items with the pagination the server reported for it.
 */
public class PagedResponse<T> {
    private final ArrayList<T> items;
    private final Pagination pagination;

    public PagedResponse(ArrayList<T> items, Pagination pagination) {
        this.items = items;
        this.pagination = pagination;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
