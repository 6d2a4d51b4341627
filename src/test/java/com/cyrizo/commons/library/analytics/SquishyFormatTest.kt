/*
 * Round-trips a mix of values through SquishyFormat and SquishyFormatReader, once from raw bytes
 * and once from base64. Values must come back in write order with their types: whole numbers as
 * Long, fractional numbers as Double, and nested arrays and maps intact. A slice cut from the
 * encoded bytes must be rejected with IOException.
 */
package com.cyrizo.commons.library.analytics

import com.cyrizo.testing.SdkTest
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SquishyFormatTest : SdkTest() {

    @Test
    fun valuesComeBackInOrderFromBytesAndBase64() {
        val format = SquishyFormat.begin()
        format.writeNumber(65536) // a zero byte below the stripped trailing zeros
        format.writeFNumber(-2.5)
        format.writeString("hi")
        format.writeBoolean(true)
        format.writeNull()
        format.writeArray(arrayOf("a", 7L, null, 0.5, arrayOf("n")))
        format.writeMap(linkedMapOf("k" to 1, "b" to false, "m" to mapOf("x" to null)))
        fun check(reader: SquishyFormatReader) {
            // The version is available before any value is read, and each read of next advances by
            // one value.
            assertEquals(1, reader.version)
            assertEquals(65536L, reader.next)
            assertEquals(-2.5, reader.next)
            assertEquals("hi", reader.next)
            assertEquals(true, reader.next)
            assertEquals(null, reader.next)
            val array = reader.next as Array<*>
            assertEquals(listOf("a", 7L, null, 0.5), array.take(4))
            assertArrayEquals(arrayOf<Any>("n"), array[4] as Array<*>)
            // Int values inside the map come back as Long, as whole numbers do at the top level.
            assertEquals(linkedMapOf<Any, Any>("k" to 1L, "b" to false, "m" to mapOf("x" to null)), reader.next)
        }
        check(SquishyFormatReader(format.end()))
        check(SquishyFormatReader(format.endAsBase64()))
        // The reader must reject the cut bytes in its constructor, before any value is read.
        assertThrows(IOException::class.java) { SquishyFormatReader(format.end().copyOfRange(16, 20)) }
    }
}
