package com.cyrizo.commons.library.models

// User Active model
data class UserActive(

        // is user active
        val isActive: Boolean
)
