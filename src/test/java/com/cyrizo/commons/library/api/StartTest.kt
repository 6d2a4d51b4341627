/*
 * Configuring CyrizoManager with the test gateway and then building it with an OAuth account and
 * the language "fr" must store that URL and language in the shared elements, and later a device
 * id.
 */
package com.cyrizo.commons.library.api

import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.api.idps.OAuthIDP
import com.cyrizo.testing.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : SdkTest() {

    @Test
    fun configureAndBuildStoreGatewayLanguagesAndInstallationId() {
        CyrizoManager.configure(
            CyrizoConfiguration.Builder(context).setProjectId("project-1").setGateWayUrl(gatewayUrl()).build(),
            context
        )
        CyrizoManager.Builder(context).setAccount(OAuthIDP("google", "token")).setLanguage("fr").build()

        val sharedElements = SharedElementsFactory.get(context)
        assertEquals(gatewayUrl(), sharedElements.getGatewayURL())
        assertEquals(arrayListOf("fr"), sharedElements.getEnabledLanguagesAsArray())
        // ifBlank maps an empty id to null, so the wait lasts until a real id has been stored.
        await { sharedElements.getUniqueDeviceId().ifBlank { null } }
    }
}
