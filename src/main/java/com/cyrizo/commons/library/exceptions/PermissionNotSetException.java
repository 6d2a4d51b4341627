package com.cyrizo.commons.library.exceptions;

/**
 * Permission Not Set exception.
 * <p>
 * Exception thrown when an app available from the current context is required by an operation, but it has not been registered
 */
@SuppressWarnings("unused")
public class PermissionNotSetException extends RuntimeException {

    /**
     * Constructor
     */
    public PermissionNotSetException() {
    }

    /**
     * Constructor
     *
     * @param detailMessage detailed exception message
     */
    public PermissionNotSetException(String detailMessage) {
        // Unchecked. It extends RuntimeException, not CyrizoException, so CyrizoException
        // handlers do not see it.
        super(detailMessage);
    }

    public PermissionNotSetException(Throwable throwable) {
        super(throwable);
    }

    public PermissionNotSetException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
