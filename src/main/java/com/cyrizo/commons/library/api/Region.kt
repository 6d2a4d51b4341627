package com.cyrizo.commons.library.api

/**
 * Enumeration of Options for available servers.
 * Use [.EUROPE] for European servers.
 * Use [.US] for US servers.
 */
public enum class Region(public val url: String) {

    /**
     * The European server.
     * Whatever REST API is being connected to must be the same region as this class has.
     * If client is developed for Europe, set this as default.
     */
    EUROPE("https://v3-europe.cyrizo.com"),

    /**
     * The South American server.
     * Whatever REST API is being connected to must be the same region as this class has.
     * If client is developed for South America, set this as default.
     */
    SOUTH_AMERICA("https://v3-sa.cyrizo.com"),

    /**
     * The Canadian server.
     * Whatever REST API is being connected to must be the same region as this class has.
     * If client is developed for Canada, set this as default.
     */
    CANADA("https://v3.canada.cyrizo.com"),

    /**
     * The US server.
     * Whatever REST API is being connected to must be the same region as this class has.
     * If client is developed for the US, set this as default.
     */
    US("https://v3.cyrizo.com"),

    /**
     * The demo server.
     * Use it when development and testing stage is in progress
     */
    Demo("https://api.demo.cyrizo.com");

}
