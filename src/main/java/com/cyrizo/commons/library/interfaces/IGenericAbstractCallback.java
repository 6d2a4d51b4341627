package com.cyrizo.commons.library.interfaces;

/**
 * Base for request callbacks; subclasses add an onSuccess whose arguments suit the request's
 * result.
 */
public abstract class IGenericAbstractCallback {
    public abstract void onException(final Exception e);

    /**
     * Invoked when the request fails to execute successfully.
     * @param error Description of the failure
     */
    @Deprecated
    public abstract void onFailed(final String error);

    /**
     * Invoked when the request is completed independent of anything
     */
    public abstract void onCompleted();
}
