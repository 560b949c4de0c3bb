package com.tellemex

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.*
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** An account on the server stand-in, driven over HTTP: the other party of a chat, a call, a follow. */
class Peer(prefix: String) {
    val username = prefix + System.nanoTime().toString().takeLast(9)
    val password = "pw-$username"
    private val session = post("auth.php?action=register", null, "username" to username, "email" to "$username@test.example", "password" to password)
    val id = session.getInt("id")
    val token: String = session.getString("authToken")

    /** A call of the API as this account; a JSON array reply comes back under "list". */
    fun api(action: String, vararg fields: Pair<String, Any?>) = post(action, token, *fields)

    companion object {
        fun post(action: String, token: String?, vararg fields: Pair<String, Any?>): JSONObject =
            stubCall(action, token, JSONObject(fields.toMap())).let { text ->
                if (text.startsWith("[")) JSONObject().put("list", JSONArray(text)) else JSONObject(text)
            }
    }
}

/** Signs [peer] in through the sign-in screen and waits for the main screen. */
fun AndroidComposeTestRule<*, *>.signIn(peer: Peer) {
    onNodeWithText("Username or e-mail").performTextInput(peer.username)
    onNodeWithText("Password").performTextInput(peer.password)
    onNodeWithText("Sign In").performClick()
    waitUntil(10_000) { onAllNodesWithTextCount("Alerts") > 0 }
}

fun AndroidComposeTestRule<*, *>.onAllNodesWithTextCount(text: String, substring: Boolean = false) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().size

/** Waits for [condition], letting the app's timed loops on the main thread (call and notification polling) run. */
fun AndroidComposeTestRule<*, *>.waitPolling(condition: () -> Boolean) = waitUntil(20_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    condition()
}
