package com.cyrizo.commons.library.exceptions;

/**
 * API Usage Exceeded exception.
 * <p>
 * Exception thrown when the mobile app has exceeded the allowable API usage in its Cyrizo subscription plan.
 */
@SuppressWarnings("unused")
public class APIUsageExceededException extends CyrizoException {

    /**
     * Constructor
     */
    public APIUsageExceededException() {
    }

    /**
     * Constructor
     *
     * @param detailMessage detailed exception message
     */
    public APIUsageExceededException(String detailMessage) {
        // Checked and a subclass of CyrizoException, so a catch of CyrizoException receives it.
        // errorCode stays 0, since no constructor here sets it.
        super(detailMessage);
    }

    public APIUsageExceededException(Throwable throwable) {
        super(throwable);
    }

    public APIUsageExceededException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
