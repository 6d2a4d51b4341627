package com.cyrizo.commons.library.analytics.converter;

import com.cyrizo.commons.library.analytics.AnalyticsBundle;

/**
 * This interface is used to convert between types and the {@link AnalyticsBundle}.
 *
 */
public interface Converter<T> {

    T to(AnalyticsBundle[] bundleList) throws Exception;

    AnalyticsBundle[] from(T data) throws Exception;
}
