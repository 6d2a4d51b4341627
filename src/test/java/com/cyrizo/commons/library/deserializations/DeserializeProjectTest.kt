/*
 * Turns a Project into JSON and back, checks that every field survives, and checks that removing
 * the "TierID" key makes fromJson return null rather than a partial Project.
 */
package com.cyrizo.commons.library.deserializations

import com.cyrizo.commons.library.models.Project
import com.cyrizo.testing.SdkTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeserializeProjectTest : SdkTest() {

    @Test
    fun projectRoundTripsAndAMissingFieldGivesNull() {
        val deserializer = DeserializeProject()
        val json = deserializer.toJson(Project("id", "creator", "name", "sub", "tier", true))
        val back = deserializer.fromJson(json)!!
        assertEquals(listOf("id", "creator", "name", "sub", "tier", true),
            listOf(back.id, back.creatorId, back.name, back.subdomain, back.tierId, back.isActive))
        // Only one key is dropped, so the null comes from that missing field alone.
        assertNull(deserializer.fromJson(JSONObject(json).apply { remove("TierID") }))
    }
}
