package com.cyrizo.commons.library.interfaces;

/**
 * Callback whose success delivers one result of type T, which may itself be a collection.
 */
public abstract class IRequestCallback<T> extends IGenericAbstractCallback {
    /**
     * Invoked on a successful request
     * @param object The object(s) that has been requested
     */
    public abstract void onSuccess(final T object);
}
