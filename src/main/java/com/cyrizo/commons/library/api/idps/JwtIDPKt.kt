package com.cyrizo.commons.library.api.idps

/**
 * Relative path where JwtIDP posts the JWT header.
 */
internal const val USERAGENT_ENDPOINT = "/sso/devices/xuseragent"
private const val JWT_PROVIDER = "jwt"
internal const val ME_ENDPOINT = "/me"
