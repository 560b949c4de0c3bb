/*
 * Tests the Discover tab against two videos that another angler posts before the app runs.
 * Searching by the angler's name lists the profile and both videos. A fish chip and a tag chip
 * each narrow the results, and a profile opened from the results ends up cached in Room. The init
 * block runs while the class is constructed, before JUnit applies any rule, so both videos are
 * already on the server.
 */
package com.tellemex

import androidx.compose.ui.test.*
import com.tellemex.data.local.FishTokDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class DiscoverJobTest {
    // An angler with two catches, on the server before the app starts.
    private val angler = OtherAngler("discover")
    private val zander = "Zander run ${angler.name}"
    private val perch = "Perch shoal ${angler.name}"
    private val tag = "float${angler.name}"
    init {
        angler.postVideo(zander, "Zander", listOf("lure"))
        angler.postVideo(perch, "Perch", listOf(tag))
    }
    private val environment = AppEnvironmentRule()
    private val compose = mainActivityRule()

    @get:Rule
    val rules = appRules(environment, compose)

    @Test
    fun `discover searches filters by fish and tag and opens an angler's profile`() {
        compose.registerThroughUi("seeker")
        compose.openTab("Discover")
        val search = compose.onNode(hasSetTextAction())
        // onNode needs exactly one match, so the search box has to be the screen's only text
        // field.
        search.performTextInput(angler.name)
        compose.waitForText("@${angler.name}")
        compose.waitForText(zander)
        compose.onNodeWithText(perch).assertExists()

        compose.onNodeWithText("Zander").performClick()
        // Choosing Zander hides the perch video, and the view model records the chosen filter.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(perch)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(zander).assertExists()
        assertEquals("Zander", compose.viewModel().selectedFishFilter.value)
        // All clears the fish filter before the tag chip is tried.
        compose.onNodeWithText("All").performClick()

        // The tag chip narrows the results to the perch video and puts the tag into the search
        // box.
        compose.onNodeWithText("#$tag").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(zander)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(perch).assertExists()
        compose.onNode(hasSetTextAction() and hasText(tag)).assertExists()

        search.performTextClearance()
        search.performTextInput(angler.name)
        compose.waitForText("@${angler.name}")
        // The result row holds both the handle and a View label, so the merged row node is the one
        // clicked.
        compose.onNode(hasText("@${angler.name}") and hasText("View")).performClick()
        compose.waitForText("0 followers · 0 following")
        compose.onNodeWithText("Follow").assertExists()
        val cached = runBlocking { FishTokDatabase.getDatabase(compose.activity).userDao().getAllUsers().first() }
        // Opening the profile caches that angler locally under the same id and name.
        assertTrue(cached.any { it.id == angler.id && it.username == angler.name })
    }
}
