/*
 * Unit tests of ListingDraft.validationError and ListingDraft.safeHttps that need no Android
 * runtime. Each case copies one valid draft and breaks a single field, so the returned message
 * shows which check failed. validationError returns null when all checks pass and otherwise one
 * message. The first test shows the title check runs before the price check. Byte limits are
 * probed with "é", two bytes in UTF-8, so character counts either side of a limit test bytes
 * rather than characters.
 */
package com.tellemex

import com.tellemex.data.model.ListingDraft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ListingRulesTest {
    /**
     * A draft that passes every check; the copies below show its positional fields are title,
     * price, category, location and description.
     */
    private val ok = ListingDraft("Shimano reel", "45.50", "reels", "Leeds", "Barely used.")

    @Test
    fun `a complete draft passes and the first failing check decides the message`() {
        assertNull(ok.validationError())
        // Title and price are both invalid here, and the title message is the one returned.
        assertEquals("Enter a title of up to 200 bytes.", ok.copy(title = "", price = "0").validationError())
    }

    @Test
    fun `title is required and limited to 200 UTF-8 bytes`() {
        val msg = "Enter a title of up to 200 bytes."
        assertEquals(msg, ok.copy(title = "  ").validationError())
        // 100 × 2 bytes = 200, exactly at the limit; 101 gives 202 bytes and fails.
        assertNull(ok.copy(title = "é".repeat(100)).validationError())
        assertEquals(msg, ok.copy(title = "é".repeat(101)).validationError())
    }

    @Test
    fun `price must be a finite number above zero and no more than the ceiling`() {
        // "NaN" parses as a number but is not finite, "0" is not above zero, and "10000000"
        // exceeds the 9999999.99 accepted below.
        listOf("abc", "NaN", "0", "10000000").forEach {
            assertEquals(it, "Enter a price greater than zero.", ok.copy(price = it).validationError())
        }
        assertNull(ok.copy(price = "9999999.99").validationError())
    }

    @Test
    fun `location and description are required within their byte limits`() {
        val where = "Enter a location (up to 255 bytes)."
        val what = "Enter a description (up to 10,000 bytes)."
        assertEquals(where, ok.copy(location = " ").validationError())
        // 128 × 2 = 256 bytes, one past the 255-byte limit.
        assertEquals(where, ok.copy(location = "é".repeat(128)).validationError())
        assertEquals(what, ok.copy(description = "").validationError())
        // 5001 × 2 = 10,002 bytes, past the 10,000-byte limit.
        assertEquals(what, ok.copy(description = "é".repeat(5001)).validationError())
    }

    @Test
    fun `category must be one of the fixed list`() {
        assertEquals("Choose a category.", ok.copy(category = "boats").validationError())
    }

    @Test
    fun `both links must be safe https and photos come from the picker up to twelve`() {
        val link = "Use a full HTTPS link without spaces or login details."
        assertEquals(link, ok.copy(imageUrl = "http://img.example/a.jpg").validationError())
        assertEquals(link, ok.copy(buyNowUrl = "https://user:pw@shop.example/").validationError())
        val photo = "content://media/picker/1"
        // Twelve picker URIs are the most allowed; thirteen fail on the next line.
        assertNull(ok.copy(imageUrl = "https://img.example/a.jpg", photoUris = List(12) { photo }).validationError())
        assertEquals("Choose no more than 12 photos.", ok.copy(photoUris = List(13) { photo }).validationError())
        // A file URI is refused with the picker message even though the count is within the limit.
        assertEquals("Choose photos using the photo picker.", ok.copy(photoUris = listOf("file:///sdcard/a.jpg")).validationError())
    }

    @Test
    fun `safeHttps accepts empty or a plain https link with a host and nothing else`() {
        // Empty counts as acceptable, so an optional link may be left blank.
        assertTrue(ListingDraft.safeHttps(""))
        assertTrue(ListingDraft.safeHttps("https://shop.example/item?id=3"))
        // Each entry breaks one rule, named in its trailing comment; the length case is 21 + 2048
        // = 2069 characters.
        listOf(
            "http://shop.example/item", // scheme
            "https:///item", // no host
            "https://me:pw@shop.example/", // login details
            "https://shop.example/a b", // space
            "https://shop.example/it's", // quote URI itself accepts
            "https://shop.example/%zz", // URI cannot parse it
            "https://shop.example/" + "a".repeat(2048) // longer than 2048
        ).forEach { assertFalse(it, ListingDraft.safeHttps(it)) }
    }
}
