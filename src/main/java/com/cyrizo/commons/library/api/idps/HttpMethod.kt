package com.cyrizo.commons.library.api.idps

/**
 * Enum Class representing HTTP Method Type
 */


enum class HttpMethod {
    /**
     * Verb an IDP uses to send its authentication request.
     */
    GET,
    POST,
    PUT,
    DELETE
}
