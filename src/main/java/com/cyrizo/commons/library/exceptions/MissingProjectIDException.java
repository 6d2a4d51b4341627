package com.cyrizo.commons.library.exceptions;

/**
 * Missing Project ID exception.
 * <p>
 * Exception thrown when a valid project id has not been specified and the SDK was being initialized.
 */
@SuppressWarnings("unused")
public class MissingProjectIDException extends RuntimeException {

    /**
     * Constructor
     */
    public MissingProjectIDException() {
    }

    /**
     * Constructor
     *
     * @param detailMessage detailed exception message
     */
    public MissingProjectIDException(String detailMessage) {
        // Unchecked and not a CyrizoException, so catching CyrizoException lets this propagate.
        super(detailMessage);
    }

    public MissingProjectIDException(Throwable throwable) {
        super(throwable);
    }

    public MissingProjectIDException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
