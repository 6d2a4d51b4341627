package com.cyrizo.commons.library.exceptions;

/**
 * Class representing a Cyrizo generic exceptions
 * <p>
 * CyrizoException is the parent of all other Cyrizo custom exceptions
 * </p>
 */

@SuppressWarnings("unused")
public class CyrizoException extends Exception {

    /**
     * Defaults to 0. Only the message-and-code constructor sets it, and as a public field any
     * caller can overwrite it.
     */
    public int errorCode;

    /**
     * Constructor
     */
    public CyrizoException() {
    }

    /**
     * Constructor
     *
     * @param detailMessage detailed exception message
     */
    public CyrizoException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructor
     *
     * @param detailMessage detailed exception message
     * @param errorCode Cyrizo-defined error code
     */
    public CyrizoException(String detailMessage, int errorCode) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    /**
     * Java sets the detail message to the cause's toString(), or to null when the cause is null.
     */
    public CyrizoException(Throwable throwable) {
        super(throwable);
    }

    public CyrizoException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
