package com.cyrizo.commons.library.models

/**
 * Enum of the available push provider cases.
 */
enum class PushProviderType {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal-based values.
     */
    FCM,
    GCM,
    HUAWEI
}
