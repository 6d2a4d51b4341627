/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyrizo.internal;

public class MQTTInstance {
}
