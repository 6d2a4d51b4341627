package com.cyrizo.commons.library.models;

/**
 * Inherited object attributes by any object when the request requests an array
 */
public class Response {
    /**
     * Pagination attributes of the response
     */
    public Pagination pagination;
}
