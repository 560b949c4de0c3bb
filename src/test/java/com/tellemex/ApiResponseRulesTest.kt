/*
 * Checks how confirmed() reads the server's loosely typed success flags. It accepts booleans,
 * numbers and strings, and lets an error text veto success.
 */
package com.tellemex

import com.tellemex.data.api.GenericApiResponse
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiResponseRulesTest {
    @Test
    fun `every success form the server sends confirms and a failure does not`() {
        // The server reports success as a boolean, an integer, a double, a string or a status
        // word, and each form must count.
        listOf(
            GenericApiResponse(success = true),
            GenericApiResponse(success = 1),
            GenericApiResponse(success = 1.0),
            GenericApiResponse(success = "1"),
            GenericApiResponse(success = "true"),
            GenericApiResponse(status = "success")
        ).forEach { assertTrue(it.toString(), it.confirmed()) }
        assertFalse(GenericApiResponse(success = false, status = "failed").confirmed())
    }

    @Test
    fun `a non-blank error overrides success and a blank one does not`() {
        assertFalse(GenericApiResponse(success = true, status = "success", error = "Blocked").confirmed())
        // An error made only of whitespace is ignored, so success = true still confirms.
        assertTrue(GenericApiResponse(success = true, error = " ").confirmed())
    }
}
