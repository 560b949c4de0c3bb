/*
 * Holds a loosely typed server reply; confirmed() is true only when error is null or blank and
 * success is true, 1, 1.0, "1" or "true", or status is "success".
 */
package com.tellemex.data.api

data class GenericApiResponse(
    val success: Any? = null,
    val status: String? = null,
    val message: String? = null,
    val following: Boolean? = null,
    val error: String? = null
) {
    fun confirmed(): Boolean =
        (error == null || error.isBlank()) && (
            success == true ||
            success == 1 ||
            success == 1.0 ||
            success == "1" ||
            success == "true" ||
            status == "success"
        )
}
