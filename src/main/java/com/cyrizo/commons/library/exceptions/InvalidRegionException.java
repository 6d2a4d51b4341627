package com.cyrizo.commons.library.exceptions;

/**
 * Invalid Region exception.
 * <p>
 * Exception thrown when a valid region ID has not been specified, or it mismatches the target environment
 */
@SuppressWarnings("unused")
public class InvalidRegionException extends RuntimeException {

    /**
     * Constructor
     */
    public InvalidRegionException() {
    }

    /**
     * Constructor
     *
     * @param detailMessage detailed exception message
     */
    public InvalidRegionException(String detailMessage) {
        // Unchecked. Extends RuntimeException rather than CyrizoException, so it carries no
        // errorCode field.
        super(detailMessage);
    }

    public InvalidRegionException(Throwable throwable) {
        super(throwable);
    }

    public InvalidRegionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
