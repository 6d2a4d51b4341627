package com.cyrizo.commons.library.exceptions;

/**
 * Service Not Set exception.
 * <p>
 * Exception thrown when a service available from the current context is required by an operation, but it has not been registered
 */
@SuppressWarnings("unused")
public class ServiceNotSetException extends RuntimeException {

    /**
     * Constructor
     */
    public ServiceNotSetException() {
    }

    /**
     * Constructor
     *
     * @param detailMessage detailed exception message
     */
    public ServiceNotSetException(String detailMessage) {
        // Unchecked and outside the CyrizoException hierarchy, so it needs its own catch or a
        // RuntimeException catch.
        super(detailMessage);
    }

    public ServiceNotSetException(Throwable throwable) {
        super(throwable);
    }

    public ServiceNotSetException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
