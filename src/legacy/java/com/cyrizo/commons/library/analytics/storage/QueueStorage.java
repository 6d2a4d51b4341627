package com.cyrizo.commons.library.analytics.storage;

import com.cyrizo.commons.library.analytics.AnalyticsBundle;

/**
 * This interface is used to store and retrieve queues of type {@link AnalyticsBundle}.
 *
 */
public interface QueueStorage {

    /**
     * getAll leaves events in place. remove(count) drops them after a successful upload.
     */
    void add(AnalyticsBundle data);

    AnalyticsBundle getNext();

    AnalyticsBundle[] getAll();

    void remove(int count);

    int size();
}
