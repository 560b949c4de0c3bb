package com.tellemex.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tellemex.data.model.TideStation
import com.tellemex.data.repository.FishTokRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class FishTokViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FishTokRepository(application)

    // Profile editor
    val profileSaving = MutableStateFlow(false)
    val profileSaveError = MutableStateFlow<String?>(null)

    // ==========================================
    // NOTIFICATIONS
    // ==========================================
    fun updateProfile(displayName: String, bio: String, avatar: String, cover: String) {
        // Ignores repeat taps while a save is running, so only one update is in flight.
        if (profileSaving.value) return
        profileSaving.value = true
        profileSaveError.value = null
        viewModelScope.launch {
            try {
                repository.updateProfile(displayName, bio, avatar, cover)
                // Reached only if the repository call did not throw.
                activeEditProfileDialog.value = false
                callErrorMessage.value = "Profile photo and banner saved to your FishTok account."
            } catch (e: CancellationException) {
                // Rethrown so cancelling viewModelScope stops the coroutine instead of showing up
                // as a save error.
                throw e
            } catch (e: Exception) {
                // Caps the message at 300 characters and falls back when there is none.
                profileSaveError.value = e.message?.take(300) ?: "Profile was not saved. Please try again."
            } finally {
                // Clears the flag after success, failure or cancellation, so the editor is never
                // left locked.
                profileSaving.value = false
            }
        }
    }

    fun markNotificationsRead() {
        viewModelScope.launch { repository.markNotificationsRead() }
    }

    fun deleteNotification(id: Int) {
        viewModelScope.launch { repository.deleteNotification(id) }
    }

    fun clearAllNotifications() {
        viewModelScope.launch { repository.clearAllNotifications() }
    }

    fun getTideStations(): List<TideStation> = repository.getTideStations()

    // Intentionally does nothing.
    fun triggerManualFeedAlert() {}

}
