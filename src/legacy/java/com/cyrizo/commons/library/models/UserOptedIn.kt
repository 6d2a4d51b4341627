package com.cyrizo.commons.library.models

data class UserOptedIn (
    val isOptedIn: Boolean
) {
    /**
     * The key is named isActive, unlike the isOptedIn property.
     */
    companion object {
        /**
         * Field to indicate whether the user has opted in or out.
         */
        const val FIELD_IS_ACTIVE = "isActive"
    }
}
