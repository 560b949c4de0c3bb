/*
 * Checks two rules below the UI, with no activity running. The first is uploadVideo's size limits,
 * tested through FishTokRepository; the second is how toggleFollowUser moves the selected
 * profile's follower count, tested through FishTokViewModel. Each test registers its own angler
 * directly through the repository and reads the server's state with stubCall.
 */
package com.tellemex

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.UserProfile
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.ui.viewmodel.FishTokViewModel
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadAndFollowRulesTest {
    @get:Rule
    val environment = AppEnvironmentRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val name = "rules" + System.nanoTime()

    @Before // as MainActivity does, before the app's first request
    fun useStub() = FishTokApiClient.useSettings(app)

    /**
     * getOrThrow fails the test if registration fails; the returned user is passed on to
     * uploadVideo.
     */
    private fun FishTokRepository.signIn() = runBlocking { register(name, "$name@anglers.example", "pw-$name").getOrThrow() }

    @Test
    fun `uploadVideo refuses a file over 100 MiB and an empty file and leaves no copy or video behind`() {
        val repository = FishTokRepository(app)
        val user = repository.signIn()
        fun upload(size: Long): String? {
            // setLength sizes the file without writing any content. The function returns the
            // failure message, or null if the upload succeeded.
            val file = File(app.cacheDir, "pick$size.mp4").apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }
            return runBlocking { repository.uploadVideo("Too big", "", "Carp", "", emptyList(), user, Uri.fromFile(file)) }.exceptionOrNull()?.message
        }
        // 100 × 1024 × 1024 + 1 = 104,857,601 bytes, one byte over the limit.
        assertEquals("Video must be 100 MB or smaller.", upload(100L * 1024 * 1024 + 1))
        assertEquals("The selected video is empty. Choose it again.", upload(0))
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("fishtok_upload_") })
        // Neither refused upload may leave a temporary copy in the cache or a video listed under
        // this angler.
        assertFalse(stubCall("videos.php?action=list").contains("\"$name\""))
    }

    @Test
    fun `toggleFollowUser moves the shown follower count by the server's change only for the selected angler never below zero`() {
        val vm = FishTokViewModel(app)
        vm.repository.signIn()
        val target = OtherAngler("target")
        val profile = UserProfile(id = target.id, username = target.name, followers = 3)
        fun following() = stubCall("follow.php?action=following", FishTokApiClient.authToken).contains("\"${target.name}\"")
        // The view model resumes on the paused main looper once the server has answered.
        fun toggle(user: UserProfile, selected: UserProfile? = user): Boolean {
            vm.selectedUserProfile.value = selected
            val before = following()
            // The return value is the state the view model expects after the toggle. The loop then
            // polls every 20 ms until the server's following state flips, and check fails after 10
            // s. Idling the main looper lets the view model apply the answer.
            val expected = vm.toggleFollowUser(user)
            val end = System.currentTimeMillis() + 10_000
            while (following() == before) check(System.currentTimeMillis() < end).also { Thread.sleep(20) }
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            return expected
        }

        // Followed on the server behind the app's back: the toggle unfollows, the state the app
        // started from, so the count stays.
        stubCall("follow.php?action=toggle&user_id=${target.id}", FishTokApiClient.authToken, JSONObject())
        assertTrue(toggle(profile))
        assertEquals(3, vm.selectedUserProfile.value!!.followers)

        assertTrue(toggle(profile)) // follow: +1
        assertEquals(4, vm.selectedUserProfile.value!!.followers)
        assertFalse(toggle(vm.selectedUserProfile.value!!)) // unfollow: -1
        assertEquals(3, vm.selectedUserProfile.value!!.followers)

        val other = profile.copy(id = target.id + 1000, username = "someone-else")
        // The count changes only when the toggled angler is the one selected, so the other profile
        // stays exactly as set.
        toggle(profile, selected = other) // another angler is shown: untouched
        assertEquals(other, vm.selectedUserProfile.value)
        // The toggle above left the target followed, so this call unfollows. From 0 the count
        // stays 0 rather than going to -1.
        assertFalse(toggle(profile.copy(followers = 0))) // unfollow at zero stays zero
        assertEquals(0, vm.selectedUserProfile.value!!.followers)
        assertFalse(following())
    }
}
