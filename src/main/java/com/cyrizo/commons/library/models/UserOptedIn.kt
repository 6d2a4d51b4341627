package com.cyrizo.commons.library.models

/**
 * Holds whether the user has opted in.
 */
data class UserOptedIn(val isOptedIn: Boolean) {

	companion object {
		/**
		 * JSON key for the opt-in flag. It differs from the property name isOptedIn.
		 */
		const val FIELD_IS_ACTIVE = "isActive"
	}

}
