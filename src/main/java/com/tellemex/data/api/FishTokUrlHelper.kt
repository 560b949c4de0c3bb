package com.tellemex.data.api

import com.tellemex.data.model.ProfileImageInput

object FishTokUrlHelper {
    // Relative upload paths resolve as ProfileImageInput does (and throw as it does); other addresses are kept.
    fun resolveUrl(address: String): String =
        if (address.trim().removePrefix("/").startsWith("uploads/")) ProfileImageInput.networkAddress(address) else address
}
