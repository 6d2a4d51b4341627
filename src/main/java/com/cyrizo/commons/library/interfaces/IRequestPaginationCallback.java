package com.cyrizo.commons.library.interfaces;

import com.cyrizo.commons.library.models.Pagination;

/**
 * Callback for paged requests; success delivers the items together with their Pagination
 * attributes.
 */
public abstract class IRequestPaginationCallback<T> extends IGenericAbstractCallback {
    /**
     * Invoked if the request is successfully handled by the server.
     * @param object The object(s) that has been requested.
     * @param pagination Pagination attributes if applicable to be set.
     */
    public abstract void onSuccess(final T object, final Pagination pagination);
}
