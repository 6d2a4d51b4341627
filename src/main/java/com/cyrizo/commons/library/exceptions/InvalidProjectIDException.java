package com.cyrizo.commons.library.exceptions;

/**
 * Invalid Project ID exception.
 * <p>
 * Exception thrown when a valid project id has not been specified and the SDK was being initialized.
 */
@SuppressWarnings("unused")
public class InvalidProjectIDException extends RuntimeException {

    /**
     * Constructor
     */
    public InvalidProjectIDException() {
    }

    /**
     * Constructor
     *
     * @param detailMessage detailed exception message
     */
    public InvalidProjectIDException(String detailMessage) {
        // Unchecked and outside the CyrizoException hierarchy, so it is not caught by handlers
        // written for CyrizoException.
        super(detailMessage);
    }

    public InvalidProjectIDException(Throwable throwable) {
        super(throwable);
    }

    public InvalidProjectIDException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
