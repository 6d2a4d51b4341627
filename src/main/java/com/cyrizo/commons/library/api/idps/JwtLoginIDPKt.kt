package com.cyrizo.commons.library.api.idps

/**
 * Relative path where JwtLoginIDP sends its Authorization header.
 */
internal const val JWTLOGIN_ENDPOINT = "/jwtlogin/sessions"
private const val JWT_PROVIDER = "jwtlogin"
