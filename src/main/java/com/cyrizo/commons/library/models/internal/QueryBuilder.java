/*
 * Holds the paging values that QueryParameters copies in its constructor. The self-type parameter
 * T lets a subclass chain its own setters after setLimit or setOffset without casts at the call
 * site.
 */
package com.cyrizo.commons.library.models.internal;

/**
 * Base builder for {@link QueryParameters}. Each setter returns the concrete builder, so calls can be
 * chained on a subclass.
 */
public class QueryBuilder<T extends QueryBuilder<T>> {
    /**
     * Package-private so that QueryParameters, in the same package, reads them directly.
     */
    long limit = -1;
    long offset = 0;

    public QueryBuilder() {
    }

    /**
     * Maximum number of items per page; -1 (the default) leaves it to the server.
     */
    @SuppressWarnings("unchecked")
    public T setLimit(long limit) {
        this.limit = limit;
        // The unchecked cast holds only when T is the subclass itself, as in class X extends
        // QueryBuilder<X>.
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setOffset(long offset) {
        this.offset = offset;
        return (T) this;
    }
}
