/*
 * Drives the shop end to end: a seller account posts three listings once per test class. Each test
 * then signs up a new user through the UI and checks either filtering, sorting, buy-now, messaging
 * and sharing, or selling and deleting. Results are checked beyond the screen as well: in the
 * seller's inbox, the server's listing list, the uploaded photo bytes and the local database.
 */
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
import com.tellemex.data.api.FishTokUrlHelper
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
        /**
         * Last seven digits of the nano clock; for example, 123456789012345 gives "9012345". The
         * tag is appended to every title.
         */
        val tag = System.nanoTime().toString().takeLast(7)
        val seller by lazy { Angler.create("seller") }
        /**
         * Posts one listing as the seller and returns its id, which is read as a Double and
         * truncated. The buy-now URL ends in the price.
         */
        fun list(title: String, price: String, category: String) = (seller.post(
            "marketplace.php?action=create",
            mapOf("title" to "$title $tag", "price" to price, "category" to category, "location" to "Leeds",
                "description" to "$title in good order.", "buy_now_url" to "https://shop.example/$price")
        )["id"] as Double).toInt()
        // Created once, before the first start (the app loads the shop at start).
        val carpRod = list("Carp rod", "120", "rods")
        /**
         * The Spin rod at 40 sorts before the Carp rod at 120. Under £50 hides only the Carp rod
         * of the two rods, and the Rods filter hides the Bait box.
         */
        val spinRod = list("Spin rod", "40", "rods")
        val baitBox = list("Bait box", "15", "bait")
    }

    /**
     * Reading carpRod initialises the companion, which posts all three listings while the test
     * instance is built and before the rules start the activity. Left to the test body, the posts
     * would come after the shop had already loaded.
     */
    private val environment = AppEnvironmentRule().also { carpRod }
    private val compose = mainActivityRule()

    @get:Rule
    val rules = appRules(environment, compose)

    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top
    /**
     * Picks the button inside the row with the given title, for labels that appear in more than
     * one row.
     */
    private fun rowButton(label: String, row: String) = compose.onNode(hasText(label) and hasAnyAncestor(hasText(row)))

    @Test
    fun `shop filters and sorts, buy now opens the browser, contact seller messages the seller, share`(): Unit = with(compose) {
        signUp("buyer")
        tap("Shop")
        awaitText("Bait box $tag")
        tap("Rods")
        awaitText("Bait box $tag", gone = true)
        chip("Featured", "Price: low to high")
        waitForIdle()
        assertTrue(top("Spin rod $tag") < top("Carp rod $tag"))
        chip("Featured", "Price: high to low")
        waitForIdle()
        assertTrue(top("Carp rod $tag") < top("Spin rod $tag"))
        chip("Any price", "Under £50")
        awaitText("Carp rod $tag", gone = true)
        // Clears the price filter so the Carp rod row shows again for the tap below.
        chip("Any price", "Any price")

        tap("Carp rod $tag")
        awaitText("Carp rod in good order.")
        tap("Buy Now")
        assertEquals("https://shop.example/120", appViewModel.activeInAppBrowser.value?.url)
        appViewModel.closeBrowser()

        tap("Message")
        tap("Send Inquiry")
        awaitText("Send Inquiry", gone = true)
        val sent = (seller.post("messages.php?action=inbox")["messages"] as List<*>).map { it as Map<*, *> }
        assertTrue(sent.any { it["listing_title"] == "Carp rod $tag" && it["listing_id"] == carpRod.toDouble() && "still available" in it["text"].toString() })

        rowButton("Share", "Spin rod $tag").performClick()
        awaitText("https://clipshare.example/listing?id=$spinRod")
    }

    @Test
    fun `sell shows one validation message, uploads the photo, publishes, and deletes own listing`(): Unit = with(compose) {
        signUp("gear")
        tap("Shop")
        tap("Sell")
        onNodeWithText("Title").performTextInput("Tackle box $tag")
        onNodeWithText("Post Listing").performScrollTo().performClick()
        // Only the price error is expected, although the location is empty too, so the form shows
        // one validation message at a time.
        awaitText("Enter a price greater than zero.")
        onNodeWithText("Enter a location (up to 255 bytes).").assertDoesNotExist()

        onNodeWithText("Price (£)").performTextInput("25")
        onNodeWithText("tackle").performScrollTo().performClick()
        onNodeWithText("Location").performTextInput("York")
        onNodeWithText("Description").performTextInput("Two trays.")
        val uri = PickedPhoto.uri()
        onNodeWithText("Add Photos").performScrollTo().performClick()
        val picker = shadowOf(activity)
        // Robolectric starts no picker, so the started intent is answered by hand with RESULT_OK
        // and the photo URI.
        picker.receiveResult(picker.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(uri))
        awaitText("1 photos selected")
        onNodeWithText("Post Listing").performScrollTo().performClick()
        awaitText("Sell Your Gear", gone = true)
        awaitText("Tackle box $tag")

        val listed = (StubHttp.post("marketplace.php?action=get-listings")["list"] as List<*>).map { it as Map<*, *> }
            .single { it["title"] == "Tackle box $tag" }
        // The price comes back as a number, so "25" is checked as "25.0".
        assertEquals(listOf("25.0", "tackle", "York"), listOf(listed["price"].toString(), listed["category"], listed["location"]))
        assertArrayEquals(PickedPhoto.bytes, appFetch(FishTokUrlHelper.resolveUrl(listed["imageUrl"].toString())))

        rowButton("Delete", "Tackle box $tag").performClick()
        awaitText("Tackle box $tag", gone = true)
        val cached = runBlocking { FishTokDatabase.getDatabase(activity).marketplaceDao().getAllListings().first() }
        // The deleted listing must be gone from the local cache while the seller's Bait box stays
        // in it.
        assertTrue(cached.none { it.title == "Tackle box $tag" } && cached.any { it.id == baitBox })
    }
}
