/*
 * Holds listing fields as typed by the user and checks them before use. validationError tests
 * title, price, location, description, category, links and photos in that order, and returns the
 * message of the first rule that fails, or null if all pass. safeHttps takes an empty value, or an
 * https address up to 2048 characters with a host, no login details, and no whitespace, control
 * characters, quotes, angle brackets or backslashes.
 */
package com.tellemex.data.model

import java.net.URI

data class ListingDraft(
    val title: String,
    val price: String,
    val category: String,
    val location: String,
    val description: String,
    val imageUrl: String = "",
    val buyNowUrl: String = "",
    val photoUris: List<String> = emptyList()
) {
    fun validationError(): String? {
        // Limits count UTF-8 bytes, not characters, so 100 two-byte characters already reach 200.
        if (title.isBlank() || title.toByteArray(Charsets.UTF_8).size > 200) return "Enter a title of up to 200 bytes."
        val value = price.toDoubleOrNull()
        // "12.50" passes, while "0", "-3", "NaN" and "1e8" (100,000,000, above the cap) all fail
        // here.
        if (value == null || !value.isFinite() || value <= 0.0 || value > 9_999_999.99) return "Enter a price greater than zero."
        if (location.isBlank() || location.toByteArray(Charsets.UTF_8).size > 255) return "Enter a location (up to 255 bytes)."
        if (description.isBlank() || description.toByteArray(Charsets.UTF_8).size > 10_000) return "Enter a description (up to 10,000 bytes)."
        // The category must match one of the lowercase keys exactly, so "Rods" is refused.
        if (category !in categories) return "Choose a category."
        if (!safeHttps(imageUrl) || !safeHttps(buyNowUrl)) return "Use a full HTTPS link without spaces or login details."
        if (photoUris.size > 12) return "Choose no more than 12 photos."
        if (photoUris.any { !it.startsWith("content://") }) return "Choose photos using the photo picker."
        return null
    }

    companion object {
        val categories = listOf("rods", "reels", "tackle", "bait", "equipment", "fish", "services")

        // An empty value is accepted, since the link fields are optional.
        fun safeHttps(value: String): Boolean =
            value.isEmpty() || (
                value.length <= 2048 && value.none { it.code <= 32 || it in "<>\"'`\\" } &&
                    runCatching { URI(value).let { it.scheme == "https" && !it.host.isNullOrBlank() && it.rawUserInfo == null } }.getOrDefault(false)
                )
    }
}
