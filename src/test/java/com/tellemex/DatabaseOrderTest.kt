/*
 * Checks the query orders and replace rules of the app's Room DAOs on a fresh in-memory database,
 * opened before each test and closed after it. Each test inserts rows out of order and asserts the
 * ids or texts in the order a DAO returns them, reading Flow queries with first() to get their
 * current value. allowMainThreadQueries lets the DAOs be called directly from the test's own
 * thread inside runBlocking.
 */
package com.tellemex

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.FishTokNotification
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseOrderTest {
    private lateinit var db: FishTokDatabase

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), FishTokDatabase::class.java)
            .allowMainThreadQueries().build()
    }

    @After
    fun close() = db.close()

    @Test
    fun `feed lists sticky videos by sticky order then the rest newest first`() = runBlocking {
        val dao = db.videoDao()
        dao.insertVideos(listOf(
            VideoPost(id = 1, createdAt = "2024-05-01 08:00:00"),
            VideoPost(id = 2, isSticky = true, stickyOrder = 2, createdAt = "2024-05-03 08:00:00"),
            VideoPost(id = 3, createdAt = "2024-05-02 08:00:00"),
            VideoPost(id = 4, isSticky = true, stickyOrder = 1, createdAt = "2024-04-01 08:00:00")
        ))
        // Sticky rows come first by stickyOrder ascending (4 has 1, 2 has 2), whatever their
        // dates; then the rest come newest first, so 3, a day newer, precedes 1.
        assertEquals(listOf(4, 2, 3, 1), dao.getAllVideos().first().map { it.id })
        // Replacing drops every row not in the new list, so only 9 is left.
        dao.replaceVideos(listOf(VideoPost(id = 9)))
        assertEquals(listOf(9), dao.getAllVideosList().map { it.id })
    }

    @Test
    fun `shop lists promoted listings first each group newest first`() = runBlocking {
        val dao = db.marketplaceDao()
        dao.insertListings(listOf(
            MarketplaceListing(id = 1, timestamp = "2024-05-03 09:00:00"),
            MarketplaceListing(id = 2, isPromoted = true, timestamp = "2024-05-01 09:00:00"),
            MarketplaceListing(id = 3, isPromoted = true, timestamp = "2024-05-02 09:00:00")
        ))
        // Promoted rows come first, newest first (3, then 2), then 1, even though 1 is the newest
        // row of all.
        assertEquals(listOf(3, 2, 1), dao.getAllListings().first().map { it.id })
        dao.deleteListingById(3)
        assertEquals(listOf(2, 1), dao.getAllListings().first().map { it.id })
    }

    @Test
    fun `a video's comments come newest first and only its own`() = runBlocking {
        val dao = db.commentDao()
        dao.insertComments(listOf(
            VideoComment(id = 1, videoId = 7, timestamp = "2024-05-01 10:00:00"),
            VideoComment(id = 2, videoId = 7, timestamp = "2024-05-02 10:00:00"),
            VideoComment(id = 3, videoId = 8, timestamp = "2024-05-03 10:00:00")
        ))
        // Only video 7's comments are returned, with 2 ahead of the older 1; comment 3 belongs to
        // video 8.
        assertEquals(listOf(2, 1), dao.getCommentsForVideo(7).first().map { it.id })
    }

    @Test
    fun `a conversation holds both directions between two users oldest first`() = runBlocking {
        val dao = db.messageDao()
        dao.insertMessages(listOf(
            DirectMessage(fromUserId = 2, toUserId = 1, text = "reply", createdAt = "2024-05-01 10:05:00"),
            DirectMessage(fromUserId = 1, toUserId = 3, text = "to another", createdAt = "2024-05-01 10:01:00"),
            DirectMessage(fromUserId = 1, toUserId = 2, text = "hello", createdAt = "2024-05-01 10:00:00"),
            DirectMessage(fromUserId = 3, toUserId = 2, text = "from another", createdAt = "2024-05-01 10:02:00")
        ))
        // Both directions between users 1 and 2 are returned, oldest first; the two messages
        // involving user 3 are left out.
        assertEquals(listOf("hello", "reply"), dao.getConversation(1, 2).first().map { it.text })
    }

    @Test
    fun `notifications come newest first and mark all read clears the unread count`() = runBlocking {
        val dao = db.notificationDao()
        dao.insertNotification(FishTokNotification(id = 1, timestamp = "2024-05-02 10:00:00"))
        dao.insertNotification(FishTokNotification(id = 2, timestamp = "2024-05-01 10:00:00", isRead = true))
        dao.insertNotification(FishTokNotification(id = 3, timestamp = "2024-05-03 10:00:00"))
        // Newest first gives 3, 1, 2; read state plays no part in the order.
        assertEquals(listOf(3, 1, 2), dao.getAllNotifications().first().map { it.id })
        // Two rows, 1 and 3, are unread.
        assertEquals(2, dao.getUnreadCount().first())
        dao.markAllAsRead()
        assertEquals(0, dao.getUnreadCount().first())
    }

    @Test
    fun `lakes and markets are replaced by id and keep their lists`() = runBlocking {
        val dao = db.locationDao()
        dao.insertLakes(listOf(LakeSpot(id = 1, name = "Old name"), LakeSpot(id = 2, name = "Mere")))
        // The same id 1 replaces the earlier row instead of adding a new one, changing both its
        // name and its species list.
        dao.insertLakes(listOf(LakeSpot(id = 1, name = "Linear", fishSpecies = listOf("Carp", "Tench"))))
        dao.insertMarkets(listOf(FishMarket(id = 5, name = "Billingsgate")))
        // Sorted by id here because the lakes query's own order is not what is being checked.
        val lakes = dao.getAllLakes().first().sortedBy { it.id }
        assertEquals(listOf("Linear", "Mere"), lakes.map { it.name })
        // The list column comes back whole and in order.
        assertEquals(listOf("Carp", "Tench"), lakes[0].fishSpecies)
        assertEquals(listOf("Billingsgate"), dao.getAllMarkets().first().map { it.name })
    }
}
