/*
 * Builds the SDK configuration from values that the Builder setters store in companion fields
 * shared by every Builder, not on the Builder instance. build() copies those shared fields into a
 * new CyrizoConfiguration, so setters must run before build() for their values to appear. Later
 * setter calls change what the next build() sees, but not instances that already exist. The push
 * provider choice takes a separate path and is persisted through SharedElementsFactory instead of
 * being held here.
 */
package com.cyrizo.commons.library.api

import android.content.Context
import android.util.Log
import android.webkit.URLUtil
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.models.PushProviderType
import java.util.Locale

/**
 * Configuration of the SDK, created through [Builder].
 *
 * @property applicationContext Context
 * @property projectId String
 * @property gatewayUrl String
 * @property pushProviderFromJson String
 */
class CyrizoConfiguration private constructor(builder: Builder) {
    val applicationContext: Context = builder.applicationContext
    /**
     * Assigning projectId also writes the shared Builder value, so configurations built afterwards
     * start with the same id. gatewayUrl and pushProviderFromJson have no such setter and change
     * only this instance.
     */
    var projectId: String = Builder.projectId
        set(value) {
            field = value
            Builder(applicationContext).setProjectId(value)
        }
    var gatewayUrl: String = Builder.gatewayUrl
    var pushProviderFromJson: String = Builder.pushProviderFromJson

    companion object {
        const val CONFIGURATION_FILE_NAME = "CyrizoConfiguration.json"

        const val CONFIGURATION_PARSER_TAG = "CyrizoConfigParser"

        const val PROJECT_CONFIG_JSON = "projectConfiguration"

        const val PROJECT_ID_JSON = "projectId"

        const val GATEWAY_URL_JSON = "gatewayUrl"

        const val PUSH_PROVIDER = "pushProvider"
    }

    class Builder (val applicationContext: Context){
        fun setProjectId(projectId: String): Builder {
            Companion.projectId = projectId
            return this
        }

        fun setGateWayUrl(gatewayUrl: String): Builder {
            // A non-HTTPS URL is only logged as a warning and is still stored by the next step.
            if (!URLUtil.isHttpsUrl(gatewayUrl)) {
                Log.w("CyrizoConfiguration", """
                   🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨
                   🚨 Using a non HTTPS url: $gatewayUrl
                   🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨🚨
                """.trimIndent())
            }
            Companion.gatewayUrl = gatewayUrl
            return this
        }

        fun setPushProviderType(pushProviderType: String): Builder {
            // Matching ignores case, so "FCM" and "fcm" both store FCM. Any value other than the
            // three names stores nothing and still returns the Builder.
            when (pushProviderType.lowercase(Locale.ROOT)) {
                "huawei" -> {
                    SharedElementsFactory.get(applicationContext).storePushProviderType(PushProviderType.HUAWEI)
                }
                "fcm" -> {
                    SharedElementsFactory.get(applicationContext).storePushProviderType(PushProviderType.FCM)
                }
                "gcm" -> {
                    SharedElementsFactory.get(applicationContext).storePushProviderType(PushProviderType.GCM)
                }
            }
            return this
        }

        fun build(): CyrizoConfiguration {
            return CyrizoConfiguration(this)
        }

        companion object {
            var projectId: String = ""
                private set
            var gatewayUrl: String = ""
                private set
            var pushProviderFromJson: String = ""
                internal set
        }
    }
}
