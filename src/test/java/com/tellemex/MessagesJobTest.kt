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
class MessagesJobTest {
    // Both accounts exist, the other one online and with a message sent, before the app starts.
    private val me = Peer("me")
    private val pal = Peer("pal").apply {
        api("presence.php?action=heartbeat")
        api("messages.php?action=send", "to_user_id" to me.id, "message" to "bites at dawn?")
    }
    private val environment = AppEnvironmentRule()
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(environment, compose)

    private fun dbTexts() = runBlocking { FishTokDatabase.getDatabase(compose.activity).messageDao().getAllMessages().first().map { it.text } }

    @Test
    fun `inbox lists the conversation and the online angler, the thread sends and refreshes through the server`() {
        compose.signIn(me)
        compose.onNodeWithText("Messages").performClick()
        // Inbox: the last message of the conversation, the other angler in the online row, search narrows the list.
        compose.onNode(hasSetTextAction()).performTextInput(pal.username.takeLast(9))
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("bites at dawn?") > 0 }
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("@${pal.username}"))
        compose.onAllNodesWithText("@${pal.username}").assertCountEquals(2)
        // Chat thread: the received message, then a sent one that reaches the server.
        compose.onNodeWithText("bites at dawn?").performClick()
        compose.onNodeWithText("Start a direct", substring = true).assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextInput("tight lines")
        compose.onNodeWithText("➤").performClick()
        compose.waitUntil(10_000) {
            pal.api("messages.php?action=list").getJSONArray("list").let { list ->
                (0 until list.length()).any { list.getJSONObject(it).getString("text") == "tight lines" }
            }
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("tight lines") > 0 }
        // The other angler replies through the server; refresh shows it and stores it.
        pal.api("messages.php?action=send", "to_user_id" to me.id, "message" to "see you at the lake")
        compose.onAllNodesWithText("⟳").onLast().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("see you at the lake") > 0 }
        assertTrue(dbTexts().containsAll(listOf("bites at dawn?", "tight lines", "see you at the lake")))
        assertEquals(1, dbTexts().count { it == "tight lines" })
    }
}
