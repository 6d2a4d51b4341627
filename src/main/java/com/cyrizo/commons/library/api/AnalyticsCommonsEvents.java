/*
 * Package-private string constants: three event parameter keys and eight event names. With no
 * access modifier, only classes in this package can read them.
 */
package com.cyrizo.commons.library.api;

public class AnalyticsCommonsEvents {
	static final String PARAM_IDP_TYPE = "idpType";
	static final String PARAM_API_REQUEST = "apiRequest";
	static final String PARAM_REASON = "reason";

	/**
	 * Event values contain spaces and hyphens, so they are exact labels rather than identifiers,
	 * and any edit changes the emitted string.
	 */
	static final String EVENT_SDK_CONNECTED = "SDK - Connected";
	static final String EVENT_MISSING_PROJECTID = "Missing Project ID";
	static final String EVENT_INVALID_LANGUAGE_CODE = "Invalid Language Code";
	static final String EVENT_MISSING_SCOPE = "Missing Scope";
	static final String EVENT_MISSING_IDP = "Missing IDP";
	static final String EVENT_SDK_ERROR_PARSING = "Error - Deserialization";
	static final String EVENT_SDK_ERROR_NETWORK = "Error - Network";
	static final String EVENT_SDK_DISCONNECTED = "SDK - Disconnected";
}
