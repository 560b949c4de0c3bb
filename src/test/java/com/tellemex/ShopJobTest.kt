package com.tellemex

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.tellemex.data.local.FishTokDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp") // a tall screen shows several listings
class ShopJobTest {
    private companion object {
        val tag = System.nanoTime().toString().takeLast(7)
        val seller by lazy { Angler.create("seller") }
        fun list(title: String, price: String, category: String) = (seller.post(
            "marketplace.php?action=create",
            mapOf("title" to "$title $tag", "price" to price, "category" to category, "location" to "Leeds",
                "description" to "$title in good order.", "buy_now_url" to "https://shop.example/$price")
        )["id"] as Double).toInt()
        // Created once, before the first activity starts (the app loads the shop at start).
        val carpRod = list("Carp rod", "120", "rods")
        val spinRod = list("Spin rod", "40", "rods")
        val baitBox = list("Bait box", "15", "bait")
    }

    private val environment = AppEnvironmentRule().also { carpRod }
    private val compose = mainActivityRule()

    @get:Rule
    val rules = anglerRules(environment, compose)

    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top
    private fun rowButton(label: String, row: String) = compose.onNode(hasText(label) and hasAnyAncestor(hasText(row)))

    @Test
    fun `shop filters and sorts, detail opens buy now in the browser, contact seller messages the seller, a listing is shared`() {
        compose.signUp("buyer")
        compose.onNodeWithText("Shop").performClick()
        compose.waitForText("Bait box $tag")
        compose.onNodeWithText("Rods").performClick()
        compose.waitForText("Bait box $tag", gone = true)
        compose.chip("Featured", "Price: low to high")
        compose.waitForIdle()
        assertTrue(top("Spin rod $tag") < top("Carp rod $tag"))
        compose.chip("Featured", "Price: high to low")
        compose.waitForIdle()
        assertTrue(top("Carp rod $tag") < top("Spin rod $tag"))
        compose.chip("Any price", "Under £50")
        compose.waitForText("Carp rod $tag", gone = true)
        compose.chip("Any price", "Any price")

        compose.onNodeWithText("Carp rod $tag").performClick()
        compose.waitForText("Carp rod in good order.")
        compose.onNodeWithText("Buy Now").performClick()
        compose.waitForText("https://shop.example/120")
        assertEquals("https://shop.example/120", compose.viewModel.activeInAppBrowser.value?.url)
        compose.viewModel.closeBrowser()

        compose.onNodeWithText("Message").performClick()
        compose.onNodeWithText("Send Inquiry").performClick()
        compose.waitForText("Send Inquiry", gone = true)
        val sent = (seller.post("messages.php?action=inbox")["messages"] as List<*>).map { it as Map<*, *> }
        assertTrue(sent.any { it["listing_title"] == "Carp rod $tag" && it["listing_id"] == carpRod.toDouble() && "still available" in it["text"].toString() })

        rowButton("Share", "Spin rod $tag").performClick()
        compose.waitForText("https://clipshare.example/listing?id=$spinRod")
    }

    @Test
    fun `selling shows one validation message, uploads the photo, reaches the server and the list, and own listing deletes`() {
        compose.signUp("gear")
        compose.onNodeWithText("Shop").performClick()
        compose.onNodeWithText("Sell").performClick()
        compose.onNodeWithText("Title").performTextInput("Tackle box $tag")
        compose.onNodeWithText("Post Listing").performScrollTo().performClick()
        compose.waitForText("Enter a price greater than zero.")
        compose.onNodeWithText("Enter a location (up to 255 bytes).").assertDoesNotExist()

        compose.onNodeWithText("Price (£)").performTextInput("25")
        compose.onNodeWithText("tackle").performScrollTo().performClick()
        compose.onNodeWithText("Location").performTextInput("York")
        compose.onNodeWithText("Description").performTextInput("Two trays.")
        val uri = PickedPhoto.uri()
        compose.onNodeWithText("Add Photos").performScrollTo().performClick()
        val picker = shadowOf(compose.activity)
        picker.receiveResult(picker.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForText("1 photos selected")
        compose.onNodeWithText("Post Listing").performScrollTo().performClick()
        compose.waitForText("Sell Your Gear", gone = true)
        compose.waitForText("Tackle box $tag")

        val listed = (StubHttp.post("marketplace.php?action=get-listings")["list"] as List<*>).map { it as Map<*, *> }
            .single { it["title"] == "Tackle box $tag" }
        assertEquals(listOf("25.0", "tackle", "York"), listOf(listed["price"].toString(), listed["category"], listed["location"]))
        assertArrayEquals(PickedPhoto.bytes, StubHttp.get(listed["imageUrl"].toString()))

        rowButton("Delete", "Tackle box $tag").performClick()
        compose.waitForText("Tackle box $tag", gone = true)
        val cached = runBlocking { FishTokDatabase.getDatabase(compose.activity).marketplaceDao().getAllListings().first() }
        assertTrue(cached.none { it.title == "Tackle box $tag" } && cached.any { it.id == baitBox })
    }
}
