/*
 * Checks that Converters turns a list of strings into one stored text and back, and how it handles
 * null, empty and blank input.
 */
package com.tellemex

import com.tellemex.data.local.Converters
import org.junit.Assert.assertEquals
import org.junit.Test

class ConvertersTest {
    private val converters = Converters()

    @Test
    fun `a list survives the round trip through its stored text`() {
        val species = listOf("Common carp", "Tench", "Pike")
        assertEquals(species, converters.toStringList(converters.fromStringList(species)))
    }

    @Test
    fun `null empty and blank items read back as nothing`() {
        assertEquals("", converters.fromStringList(null))
        assertEquals(emptyList<String>(), converters.toStringList(null))
        assertEquals(emptyList<String>(), converters.toStringList(converters.fromStringList(emptyList())))
        // Empty and blank pieces between separators are dropped, so this text reads back as just
        // Carp and Pike.
        assertEquals(listOf("Carp", "Pike"), converters.toStringList("Carp|| ||Pike"))
    }
}
