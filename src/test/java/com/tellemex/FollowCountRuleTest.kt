package com.tellemex

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.UserProfile
import com.tellemex.ui.viewmodel.FishTokViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FollowCountRuleTest {
    @get:Rule
    val environment = AppEnvironmentRule()

    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun `toggleFollowUser answers at once and moves the selected angler's count by the server's change, never below zero`() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        FishTokApiClient.useSettings(app) // as MainActivity does
        val vm = FishTokViewModel(app)
        val name = "counter" + System.nanoTime()
        vm.register(name, "$name@test.example", "pw")
        until { vm.currentUser.value != null }
        val target = Angler.create("target").let { UserProfile(id = it.id, username = it.name, followers = 5) }
        vm.viewUserProfile(target)

        assertTrue(vm.toggleFollowUser(target))
        until { vm.selectedUserProfile.value?.followers == 6 }
        assertTrue(vm.isUserFollowed(target.username))

        // Unfollowing with a shown count of 0 gives -1, kept at 0.
        vm.viewUserProfile(target.copy(followers = 0))
        assertFalse(vm.toggleFollowUser(target.copy(followers = 0)))
        until { !vm.isUserFollowed(target.username) }
        assertEquals(0, vm.selectedUserProfile.value?.followers)

        // Another angler selected meanwhile: that profile is left alone.
        val other = UserProfile(id = -1, username = "someone", followers = 3)
        vm.viewUserProfile(other)
        assertTrue(vm.toggleFollowUser(target))
        until { vm.isUserFollowed(target.username) }
        assertEquals(other, vm.selectedUserProfile.value)
    }
}
