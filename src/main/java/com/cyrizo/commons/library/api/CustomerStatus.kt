package com.cyrizo.commons.library.api

/**
 * Status of the current JWT of this Customer
 * @see Customer
 */
public enum class CustomerStatus {
    /**
     * The customer is currently connected to a Fly user
     */
    CONNECTED_OPTED_IN,

    /**
     * The customer is currently connected to a Fly user, but is also opted out.
     */
    CONNECTED_OPTED_OUT,

    /**
     * The customer is currently connected to a Fly user alongside being opted-in, however its JWT is not authenticated.
     * It is however capable of generating a new JWT by refreshing its JWT in :Fly
     */
    CONNECTED_OPTED_IN_EXPIRED_TOKEN,

    /**
     * The customer is currently connected to a Fly user alongside being opted-out, however its JWT is not authenticated.
     * It is however capable of generating a new JWT by refreshing its JWT in :Fly
     */
    CONNECTED_OPTED_OUT_EXPIRED_TOKEN,

    /**
     * The customer is currently not connected to a Fly user but is opted-in.
     * It needs a fresh new JWT for :Fly. This can be obtained by identifying the Customer.
     */
    NOT_CONNECTED_OPTED_IN,

    /**
     * The customer is currently not connected to a Fly user and is opted-out.
     * It needs a fresh new JWT for :Fly. This can be obtained by identifying the Customer.
     */
    NOT_CONNECTED_OPTED_OUT,

    /**
     * The customer is currently not connected to a Fly user, with no query regarding whether the customer is opted-in or not.
     * It needs a fresh new JWT for :Fly. This can be obtained by identifying the Customer.
     */
    NOT_CONNECTED
}
