/*
 * Collects query parameters as name to list of values, in insertion order, starting with the
 * paging values from a QueryBuilder. setPaging keeps the limit and offset fields and their map
 * entries in step.
 */
package com.cyrizo.commons.library.models.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query string values of a request, keyed by parameter name. Paging is sent as "limit" and
 * "offset"; a limit of -1 is left out.
 */
public class QueryParameters {
    /**
     * A list per name lets one parameter repeat. LinkedHashMap keeps the order in which names were
     * first added.
     */
    private final Map<String, ArrayList<String>> queryParams = new LinkedHashMap<>();
    private long limit;
    private long offset;

    protected QueryParameters(QueryBuilder<?> builder) {
        setPaging(builder.limit, builder.offset);
    }

    public Map<String, ArrayList<String>> getQueryParams() {
        return queryParams;
    }

    public long getLimit() {
        return limit;
    }

    public long getOffset() {
        return offset;
    }

    public void setPaging(long limit, long offset) {
        this.limit = limit;
        this.offset = offset;
        // The old limit is removed first so that switching to -1 drops it, while offset is always
        // overwritten. Example: setPaging(20, 0) then setPaging(-1, 40) leaves only offset=40.
        queryParams.remove("limit");
        // Any negative limit is left out, not only -1.
        if (limit >= 0) {
            queryParams.put("limit", single(limit));
        }
        queryParams.put("offset", single(offset));
    }

    private static ArrayList<String> single(long value) {
        ArrayList<String> values = new ArrayList<>();
        values.add(String.valueOf(value));
        return values;
    }
}
