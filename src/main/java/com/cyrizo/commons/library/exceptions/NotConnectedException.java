package com.cyrizo.commons.library.exceptions;

/**
 * Not Connected exception.
 * <p>
 * Exception thrown when a network operation has been attempted under no connection scenario
 */
@SuppressWarnings("unused")
public class NotConnectedException extends CyrizoException {

    /**
     * Constructor
     */
    public NotConnectedException() {
    }

    /**
     * Constructor
     *
     * @param detailMessage detailed exception message
     */
    public NotConnectedException(String detailMessage) {
        // A checked CyrizoException, so callers must catch or declare it. errorCode is never set
        // here and stays 0.
        super(detailMessage);
    }

    public NotConnectedException(Throwable throwable) {
        super(throwable);
    }

    public NotConnectedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
