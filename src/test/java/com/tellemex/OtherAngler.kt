package com.tellemex

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.live.FishTokLiveKitManager
import com.tellemex.ui.viewmodel.FishTokViewModel
import io.livekit.android.room.Room
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** A phone-sized screen: the default 320x470 one hides the feed's actions and lists behind the bars. */
internal const val PHONE = "w411dp-h891dp"

/** Calls the shared server stand-in over HTTP (a JSON body is posted); [token] signs the call as that account. */
internal fun stubCall(path: String, token: String? = null, body: Any? = null): String {
    val request = Request.Builder().url(TestServer.server.baseUrl + path).apply {
        token?.let { header("Authorization", "Bearer $it") }
        when (body) {
            is JSONObject, is String -> post(body.toString().toRequestBody("application/json".toMediaType()))
            is MultipartBody -> post(body)
        }
    }.build()
    return stubHttp.newCall(request).execute().use { it.body!!.string() }
}

private val stubHttp = OkHttpClient()

/** Fetches [address] through the app's own HTTP client, as its player and image loader do. */
internal fun appFetch(address: String): ByteArray =
    FishTokApiClient.okHttpClient.newCall(Request.Builder().url(address).build()).execute().use { it.body!!.bytes() }

/** Another account on the stand-in, the other party of a feed, discover or live test. */
internal class OtherAngler(prefix: String) {
    val name = prefix + System.nanoTime()
    private val session = JSONObject(stubCall("auth.php?action=register", body = JSONObject()
        .put("username", name).put("email", "$name@anglers.example").put("password", "pw-$name")))
    val id = session.getInt("id")
    val token: String = session.getString("authToken")

    /** Uploads a small file and publishes it as a video; returns the video's id. */
    fun postVideo(title: String, fishType: String, tags: List<String>): Int {
        val file = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("video", "catch.mp4", ByteArray(16).toRequestBody("video/mp4".toMediaType())).build()
        val url = JSONObject(stubCall("videos.php?action=upload", token, file)).getString("videoUrl")
        return JSONObject(stubCall("videos.php?action=create", token, JSONObject().put("title", title)
            .put("fishType", fishType).put("location", "Norfolk Broads").put("tags", JSONArray(tags)).put("video_url", url))).getInt("id")
    }

    fun comment(videoId: Int, text: String) =
        stubCall("comments.php?action=add&video_id=$videoId", token, JSONObject().put("text", text))

    fun startLive(title: String): Int =
        JSONObject(stubCall("live.php?action=start", token, JSONObject().put("title", title).put("fish_type", "Carp"))).getInt("streamId")
}

/** The active live streams on the stand-in, by id. */
internal fun liveStreamsOnServer(): Map<Int, JSONObject> =
    JSONObject(stubCall("live.php?action=list")).getJSONArray("streams").let { a ->
        (0 until a.length()).associate { a.getJSONObject(it).let { s -> s.getInt("id") to s } }
    }

/** Registers a new account through the sign-in screen and waits for the main screen. */
internal fun AndroidComposeTestRule<*, *>.registerThroughUi(prefix: String): String {
    val name = prefix + System.nanoTime()
    onNodeWithText("New angler? Create an account").performClick()
    onNode(hasSetTextAction() and hasText("Username")).performTextInput(name)
    onNode(hasSetTextAction() and hasText("E-mail")).performTextInput("$name@anglers.example")
    onNode(hasSetTextAction() and hasText("Password")).performTextInput("pw-$name")
    onNodeWithText("Create Account").performClick()
    waitUntil(10_000) { onAllNodes(isSelectable() and hasText("Discover")).fetchSemanticsNodes().isNotEmpty() }
    return name
}

internal fun AndroidComposeTestRule<*, *>.openTab(label: String) = onNode(isSelectable() and hasText(label)).performClick()

internal fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** The app's view model, as MainActivity holds it. */
internal fun AndroidComposeTestRule<*, *>.viewModel() =
    ViewModelProvider(activity as ComponentActivity)[FishTokViewModel::class.java]

/** The LiveKit stand-in's room that the app's FishTokLiveKitManager holds, if any. */
internal fun AndroidComposeTestRule<*, *>.liveRoom(): Room? {
    val kit = FishTokViewModel::class.java.getDeclaredField("liveKit").apply { isAccessible = true }.get(viewModel())
    return FishTokLiveKitManager::class.java.getDeclaredField("room").apply { isAccessible = true }.get(kit) as Room?
}
