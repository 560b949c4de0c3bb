/*
 * Turns a profile image entry into an HTTPS address. Blank input gives an empty string, and
 * invalid input throws IllegalArgumentException with a message for the user.
 */
package com.tellemex.data.model

import com.tellemex.data.api.FishTokApiClient

object ProfileImageInput {
    fun networkAddress(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return ""
        // Relative upload paths are resolved against the server's base address.
        val normalized = if (trimmed.startsWith("uploads/") || trimmed.startsWith("/uploads/")) {
            // Refusing ".." and "%" stops a relative path from climbing out of uploads/.
            require(!trimmed.contains("..") && !trimmed.contains('%')) { "Please choose the photo again." }
            "${FishTokApiClient.ROOT_URL}${trimmed.removePrefix("/")}"
        } else trimmed
        // Upload paths after joining with ROOT_URL also go through this check, so they pass only
        // when ROOT_URL is itself an https address.
        require(ListingDraft.safeHttps(normalized)) {
            "Choose a photo from your phone or enter a valid HTTPS image URL."
        }
        return normalized
    }
}
