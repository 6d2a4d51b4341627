package com.cyrizo.commons.library.exceptions;

/**
 * Invalid CyrizoManager exception.
 * <p>
 * Exception thrown when no CyrizoManager instance was found, causing the SDK to fail initialization.
 */
@SuppressWarnings("unused")
public class InvalidCyrizoManagerException extends RuntimeException {

    /**
     * Constructor
     */
    public InvalidCyrizoManagerException() {
    }

    /**
     * Constructor
     *
     * @param detailMessage detailed exception message
     */
    public InvalidCyrizoManagerException(String detailMessage) {
        // Unchecked. It extends RuntimeException, not CyrizoException, so a catch of
        // CyrizoException does not intercept it.
        super(detailMessage);
    }

    public InvalidCyrizoManagerException(Throwable throwable) {
        super(throwable);
    }

    public InvalidCyrizoManagerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
