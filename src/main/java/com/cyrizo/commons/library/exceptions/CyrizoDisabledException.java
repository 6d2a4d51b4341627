package com.cyrizo.commons.library.exceptions;

/**
 * Cyrizo Disabled exception.
 * <p>
 * Exception thrown when the Cyrizo functionality has been disabled temporarily in a mobile app.
 */
@SuppressWarnings("unused")
public class CyrizoDisabledException extends CyrizoException {

    /**
     * Constructor
     */
    public CyrizoDisabledException() {
    }

    /**
     * Constructor
     *
     * @param detailMessage detailed exception message
     */
    public CyrizoDisabledException(String detailMessage) {
        // Checked subclass of CyrizoException, so it is caught together with the other Cyrizo
        // errors. No constructor here sets errorCode, so it stays 0.
        super(detailMessage);
    }

    public CyrizoDisabledException(Throwable throwable) {
        super(throwable);
    }

    public CyrizoDisabledException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
