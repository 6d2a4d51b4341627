package com.cyrizo.commons.library.models.internal;

/**
 * Description: A sort by value needs to be provided as an abstract return value
 */
public interface SortByEnumeratable {
    /**
     * Implementations return the string used as the sort-by value.
     */
    String getValue();
}
