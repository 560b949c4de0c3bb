package com.tellemex.data.repository

import android.content.Context
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.CommentDao
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.local.LocationDao
import com.tellemex.data.local.MarketplaceDao
import com.tellemex.data.local.MessageDao
import com.tellemex.data.local.NotificationDao
import com.tellemex.data.local.UserDao
import com.tellemex.data.local.VideoDao
import com.tellemex.data.model.LiveStream
import com.tellemex.data.model.ServerConfig
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.data.sync.FishTokSyncManager
import com.tellemex.data.sync.NetworkMonitor
import com.tellemex.notification.FishTokSoundManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FishTokRepository(private val context: Context) {

    private companion object {
        @Deprecated("Deprecated")
        const val SERVER_NOTIFICATION_ID_OFFSET = 1_000_000
    }

    private val db = FishTokDatabase.getDatabase(context)
    internal val videoDao: VideoDao = db.videoDao()
    internal val commentDao: CommentDao = db.commentDao()
    private val marketplaceDao: MarketplaceDao = db.marketplaceDao()
    private val locationDao: LocationDao = db.locationDao()
    internal val messageDao: MessageDao = db.messageDao()
    private val notificationDao: NotificationDao = db.notificationDao()
    internal val userDao: UserDao = db.userDao()
    val networkMonitor = NetworkMonitor(context)
    val syncManager = FishTokSyncManager(context)

    // Local storage for Auth Keys & Preferences
    private val prefs = context.getSharedPreferences("fishtok_auth_prefs", Context.MODE_PRIVATE)
    private val secureSession = SecureSession(context)

    // State flow for server configuration
    private val _serverConfig = MutableStateFlow(ServerConfig())
    val serverConfig: StateFlow<ServerConfig> = _serverConfig.asStateFlow()

    // State flow for Live Streams
    private val _liveStreams = MutableStateFlow<List<LiveStream>>(emptyList())
    val liveStreams: StateFlow<List<LiveStream>> = _liveStreams.asStateFlow()

    // State flow for top anglers
    private val _topAnglers = MutableStateFlow<List<UserProfile>>(emptyList())
    val topAnglers: StateFlow<List<UserProfile>> = _topAnglers.asStateFlow()

    // Usernames of users currently online
    private val _onlineUsernames = MutableStateFlow<Set<String>>(emptySet())
    val onlineUsernames: StateFlow<Set<String>> = _onlineUsernames.asStateFlow()

    // Auth & Preferences State Flows (declared before init so they can be used safely)
    internal val _currentUser = MutableStateFlow<UserProfile?>(null)
    val currentUser: StateFlow<UserProfile?> = _currentUser.asStateFlow()

    /**
     * Property initializers run in declaration order, so prefs must stay declared above this line
     * or loadAppSettings() would read it before it is set.
     */
    private val _appSettings = MutableStateFlow(loadAppSettings())
    val appSettings: StateFlow<UserAppSettings> = _appSettings.asStateFlow()

    private val _followedUsers = MutableStateFlow(loadFollowedUsers())
    val followedUsers: StateFlow<Set<String>> = _followedUsers.asStateFlow()

    private val _mutedUsers = MutableStateFlow(loadMutedUsers())
    val mutedUsers: StateFlow<Set<String>> = _mutedUsers.asStateFlow()

    // The active online flow
    val isOnline: Flow<Boolean> = networkMonitor.isOnline()

    // Restore the saved session before any network call is started.
    init {
        // Runs before the coroutines below are launched, so the API client already holds the
        // restored token, or null, when the first refresh starts.
        loadSavedUserSession()
        // Apply sounds-enabled preference to the sound manager
        FishTokSoundManager.setSoundEnabled(_appSettings.value.soundsEnabled)
        
        // Schedule periodic data sync
        syncManager.schedulePeriodicSync()

        // On startup: purge old demo data, fetch server config & top anglers,
        // then load the remaining content
        CoroutineScope(Dispatchers.IO).launch {
            // These calls run one after another in a single coroutine, so old demo data is purged
            // before any refresh writes new rows.
            purgeOldDemoDataIfPresent()
            fetchServerConfig()
            fetchTopCreators()
            refreshOnlineUsers()
            refreshVideos()
            refreshMarketplace()
            refreshMessages()
            refreshServerNotifications()
            refreshLakes()
            fetchLiveStreams()
        }

        // Background observer: refresh data when the network is restored
        CoroutineScope(Dispatchers.IO).launch {
            // Each true emission refreshes the main content again, independent of the startup
            // sequence above.
            networkMonitor.isOnline().collect { online ->
                if (online) {
                    refreshVideos()
                    refreshMarketplace()
                    refreshMessages()
                    refreshServerNotifications()
                    refreshLakes()
                }
            }
        }
    }

    // --- AUTHENTICATION & USER PROFILES ---

    private fun loadSavedUserSession() {
        val isLoggedIn = prefs.getBoolean("is_logged_in", false)
        if (isLoggedIn) {
            val storedToken = secureSession.read()
            // Only restore an authenticated session if we hold a real backend token.
            if (storedToken.isNullOrBlank()) {
                // Clears the flag so the next launch skips restoring, and drops any plaintext
                // "auth_token" left in prefs.
                prefs.edit().putBoolean("is_logged_in", false).remove("auth_token").apply()
                _currentUser.value = null
                FishTokApiClient.setAuthToken(null)
                return
            }
            // Profile fields come from prefs written by persistUserSession; the token comes only
            // from secureSession.
            _currentUser.value = UserProfile(
                id = prefs.getInt("user_id", 1),
                username = prefs.getString("username", "") ?: "",
                displayName = prefs.getString("display_name", "Angler") ?: "Angler",
                email = prefs.getString("email", "") ?: "",
                avatar = prefs.getString("avatar", "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=400&auto=format&fit=crop&q=80") ?: "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=400&auto=format&fit=crop&q=80",
                coverImage = prefs.getString("cover_image", "https://images.unsplash.com/photo-1507525428034-b723cf961d3e?w=1200&auto=format&fit=crop&q=80") ?: "https://images.unsplash.com/photo-1507525428034-b723cf961d3e?w=1200&auto=format&fit=crop&q=80",
                bio = prefs.getString("bio", "Avid UK Angler on FishTok • Specimen Hunter • Catch & Release") ?: "Avid UK Angler on FishTok • Specimen Hunter • Catch & Release",
                followers = prefs.getInt("followers", 0),
                following = prefs.getInt("following", 0),
                verified = prefs.getBoolean("verified", false),
                role = prefs.getString("role", "angler") ?: "angler",
                token = storedToken
            )
            // Prime the API client with the restored token.
            FishTokApiClient.setAuthToken(storedToken)
        } else {
            // Not signed in — ensure no stale token is left in memory
            _currentUser.value = null
            FishTokApiClient.setAuthToken(null)
        }
    }

    /** Persists a session; throws if no non-blank token is available. */
    internal fun persistUserSession(user: UserProfile, serverToken: String?) {
        // A null serverToken falls back to user.token, but an empty one does not: serverToken = ""
        // gives "", which fails the check below and throws even if user.token is set.
        val token = serverToken ?: user.token
        val validToken = token?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("The server did not return a valid session. Please sign in again.")
        // The token is stored before the prefs flag, so if this call throws, "is_logged_in" is
        // never set to true.
        secureSession.save(validToken)
        prefs.edit().apply {
            putBoolean("is_logged_in", true)
            putInt("user_id", user.id)
            putString("username", user.username)
            putString("display_name", user.displayName)
            putString("email", user.email)
            putString("avatar", user.avatar)
            putString("cover_image", user.coverImage)
            putString("bio", user.bio)
            putInt("followers", user.followers)
            putInt("following", user.following)
            putBoolean("verified", user.verified)
            putString("role", user.role)
            // Never persist the token outside encrypted storage.
            remove("auth_token")
        }.apply()
        // The in-memory user always carries the token that was just stored, not whatever
        // user.token held.
        _currentUser.value = user.copy(token = validToken)

        // Use the new token for API calls
        FishTokApiClient.setAuthToken(validToken)
    }

    // --- PRIVACY & APP SETTINGS ---

    private fun loadAppSettings(): UserAppSettings {
        return UserAppSettings(
            messagesEnabled = prefs.getBoolean("setting_messages_enabled", true),
            callsEnabled = prefs.getBoolean("setting_calls_enabled", true),
            soundsEnabled = prefs.getBoolean("setting_sounds_enabled", true),
            biteAlarmsEnabled = prefs.getBoolean("setting_bite_alarms_enabled", true),
            notificationsEnabled = prefs.getBoolean("setting_notifications_enabled", true),
            requireFollowToMessage = prefs.getBoolean("setting_require_follow_msg", true),
            showOnlineStatus = prefs.getBoolean("setting_show_online_status", true),
            mutedUsers = prefs.getStringSet("setting_muted_users", emptySet())?.toList() ?: emptyList()
        )
    }

    private fun loadFollowedUsers(): Set<String> {
        // Names are lowercased on load so that the lowercase lookup in isUserFollowed matches
        // regardless of the stored case.
        return prefs.getStringSet("followed_anglers", emptySet())?.map { it.lowercase() }?.toSet() ?: emptySet()
    }

    private fun loadMutedUsers(): Set<String> {
        return prefs.getStringSet("setting_muted_users", emptySet())?.map { it.lowercase() }?.toSet() ?: emptySet()
    }

    fun updateAppSettings(settings: UserAppSettings) {
        prefs.edit().apply {
            putBoolean("setting_messages_enabled", settings.messagesEnabled)
            putBoolean("setting_calls_enabled", settings.callsEnabled)
            putBoolean("setting_sounds_enabled", settings.soundsEnabled)
            putBoolean("setting_bite_alarms_enabled", settings.biteAlarmsEnabled)
            putBoolean("setting_notifications_enabled", settings.notificationsEnabled)
            putBoolean("setting_require_follow_msg", settings.requireFollowToMessage)
            putBoolean("setting_show_online_status", settings.showOnlineStatus)
            // Muted names are stored with their original case; only the mutedUsers flow holds
            // lowercased copies.
            putStringSet("setting_muted_users", settings.mutedUsers.toSet())
        }.apply()
        _appSettings.value = settings
        // appSettings.mutedUsers keeps the caller's case, while this flow is lowercased to match
        // loadMutedUsers() on the next launch.
        _mutedUsers.value = settings.mutedUsers.map { it.lowercase() }.toSet()

        // Apply sounds-enabled preference to the sound manager
        FishTokSoundManager.setSoundEnabled(settings.soundsEnabled)
    }

    fun isUserFollowed(username: String): Boolean {
        // Trimming comes first so that a leading space does not hide the "@"; only one "@" is
        // removed. For example, " @BigCarp " becomes "bigcarp".
        val formal = username.trim().lowercase().removePrefix("@")
        return _followedUsers.value.contains(formal)
    }

}
