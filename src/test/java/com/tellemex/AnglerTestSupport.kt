package com.tellemex

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.squareup.moshi.Moshi
import com.tellemex.ui.viewmodel.FishTokViewModel
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

/** Another angler on the server stand-in, driven over HTTP as that angler's own app would. */
class Angler(val name: String, val token: String, val id: Int) {
    fun post(path: String, body: Map<String, Any?> = emptyMap()) = StubHttp.post(path, body, token)

    companion object {
        fun create(prefix: String) = (prefix + System.nanoTime()).let { name ->
            val r = StubHttp.post("auth.php?action=register", mapOf("username" to name, "email" to "$name@test.example", "password" to "pw"))
            Angler(name, r["authToken"] as String, (r["id"] as Double).toInt())
        }
    }
}

object StubHttp {
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    @Suppress("UNCHECKED_CAST")
    fun post(path: String, body: Map<String, Any?> = emptyMap(), token: String? = null): Map<String, Any?> =
        json.fromJson(stubCall(path, token, json.toJson(body))) as Map<String, Any?>

    /** The stub's lakes and markets, added once per JVM run. */
    val seeded by lazy { TestServer.server.seed() }
}

val AndroidComposeTestRule<*, MainActivity>.appViewModel: FishTokViewModel
    get() = ViewModelProvider(activity)[FishTokViewModel::class.java]

/** Brings an item of a chip row into view and taps it. */
fun AndroidComposeTestRule<*, *>.chip(row: String, label: String) {
    onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(row))).performScrollToNode(hasText(label))
    tap(label)
}

fun AndroidComposeTestRule<*, *>.awaitText(text: String, gone: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() != gone }

fun AndroidComposeTestRule<*, *>.tap(text: String) = onNodeWithText(text).performClick()

/** Registers a new angler through the sign-up screen; returns the user name. */
fun AndroidComposeTestRule<*, *>.signUp(prefix: String): String {
    val name = prefix + System.nanoTime()
    tap("New angler? Create an account")
    onNodeWithText("Username").performTextInput(name)
    onNodeWithText("E-mail").performTextInput("$name@test.example")
    onNodeWithText("Password").performTextInput("pw")
    tap("Create Account")
    awaitText("Shop")
    return name
}

/** A photo as the picker hands it over: a content:// address whose bytes the resolver gives. */
object PickedPhoto {
    val bytes = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
    fun uri(): Uri = Uri.parse("content://picked.photos/photo/" + System.nanoTime()).also {
        shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStream(it, ByteArrayInputStream(bytes))
    }
}
