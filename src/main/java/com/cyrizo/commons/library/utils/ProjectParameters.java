/*
 * Gives project queries their own QueryParameters type; the nested Builder inherits QueryBuilder
 * with itself as type argument, and build is the only route to the private constructor.
 */
package com.cyrizo.commons.library.utils;

import com.cyrizo.commons.library.models.internal.QueryBuilder;
import com.cyrizo.commons.library.models.internal.QueryParameters;

@SuppressWarnings("unused")
public class ProjectParameters extends QueryParameters {
    private ProjectParameters(Builder builder) {
        super(builder);
    }

    @SuppressWarnings("unused")
    public static class Builder extends QueryBuilder<Builder> {

        public ProjectParameters build() {
            return new ProjectParameters(this);
        }
    }
}
