/*
 * Acts as the app's one data layer: it joins a local database, shared preferences, an encrypted
 * session store and the remote API client, and exposes cached content as Flows and live state as
 * StateFlows. Building it restores the saved session, gives the API client its token and starts
 * background coroutines that refresh the feeds at startup and again whenever the network reports
 * online. Most refresh methods fetch from a direct endpoint or the API service, write the result
 * into a DAO and swallow errors so the cached rows stay visible. User writes usually land in the
 * local cache first and are then sent upstream; for comments and messages the server's copy
 * replaces the local row once the server accepts it. Several operations compare the API client's
 * token before and after slow steps, so a sign-in change in the middle of a request ends in a
 * failure instead of a write to another account.
 */
package com.tellemex.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.tellemex.data.api.CallInitiateRequest
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.api.FishTokUrlHelper
import com.tellemex.data.api.LiveKitTokenResponse
import com.tellemex.data.api.TrustedCallUrl
import com.tellemex.data.local.CommentDao
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.local.LocationDao
import com.tellemex.data.local.MarketplaceDao
import com.tellemex.data.local.MessageDao
import com.tellemex.data.local.NotificationDao
import com.tellemex.data.local.UserDao
import com.tellemex.data.local.VideoDao
import com.tellemex.data.model.CallSession
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.FishTokNotification
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.ListingDraft
import com.tellemex.data.model.LiveStream
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.ProfileImageInput
import com.tellemex.data.model.ServerConfig
import com.tellemex.data.model.TidePoint
import com.tellemex.data.model.TideStation
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost
import com.tellemex.data.sync.FishTokSyncManager
import com.tellemex.data.sync.NetworkMonitor
import com.tellemex.notification.FishTokNotificationManager
import com.tellemex.notification.FishTokSoundManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Holds the shared state for feeds, the session and settings, so each consumer reads the same
 * StateFlows; every instance opens the same database and preference file and starts its own sync
 * schedule and background refresh coroutines.
 */
class FishTokRepository(private val context: Context) {

    private companion object {
        /**
         * Server notification ids are moved into a separate local id range by adding this value,
         * so server id 42 is stored as 1000042, and deleteNotification subtracts it again before
         * it calls the server.
         */
        const val SERVER_NOTIFICATION_ID_OFFSET = 1_000_000
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes; uploadVideo stops copying once the running total
         * passes this value.
         */
        private const val MAX_VIDEO_UPLOAD_BYTES = 100L * 1024 * 1024
        private const val TAG = "FishTokRepo"
    }

    /**
     * All DAOs come from one database instance, so a write through one DAO is seen by every Flow
     * read from the same tables.
     */
    private val db = FishTokDatabase.getDatabase(context)
    internal val videoDao: VideoDao = db.videoDao()
    internal val commentDao: CommentDao = db.commentDao()
    private val marketplaceDao: MarketplaceDao = db.marketplaceDao()
    private val locationDao: LocationDao = db.locationDao()
    internal val messageDao: MessageDao = db.messageDao()
    private val notificationDao: NotificationDao = db.notificationDao()
    internal val userDao: UserDao = db.userDao()
    /**
     * Public so screens can watch connectivity and trigger syncs; the init block also collects
     * networkMonitor.isOnline() to drive refreshes.
     */
    val networkMonitor = NetworkMonitor(context)
    val syncManager = FishTokSyncManager(context)

    // Local storage for Auth Keys & Preferences
    private val prefs = context.getSharedPreferences("fishtok_auth_prefs", Context.MODE_PRIVATE)
    /**
     * Only the auth token is kept here; the profile fields and the logged-in flag stay in prefs,
     * and loadSavedUserSession needs both to restore a session.
     */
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
    /**
     * Names are stored trimmed, lowercase and without a leading @, so isUserOnline must normalise
     * its input the same way before the lookup.
     */
    val onlineUsernames: StateFlow<Set<String>> = _onlineUsernames.asStateFlow()

    // Auth & Preferences State Flows (declared before init so they can be used safely)
    internal val _currentUser = MutableStateFlow<UserProfile?>(null)
    val currentUser: StateFlow<UserProfile?> = _currentUser.asStateFlow()

    /**
     * Property initialisers run in declaration order, so prefs must stay declared above these
     * three fields; moving it below would make loadAppSettings and the other loaders read a
     * property that is not yet set.
     */
    private val _appSettings = MutableStateFlow(loadAppSettings())
    val appSettings: StateFlow<UserAppSettings> = _appSettings.asStateFlow()

    /**
     * Holds lowercase names, to match the keys written by toggleFollowUser and
     * refreshFollowedUsers.
     */
    private val _followedUsers = MutableStateFlow(loadFollowedUsers())
    val followedUsers: StateFlow<Set<String>> = _followedUsers.asStateFlow()

    private val _mutedUsers = MutableStateFlow(loadMutedUsers())
    val mutedUsers: StateFlow<Set<String>> = _mutedUsers.asStateFlow()

    // The active online flow
    val isOnline: Flow<Boolean> = networkMonitor.isOnline()

    // Restore the saved session before any network call is started.
    init {
        // Runs before any coroutine is launched so that FishTokApiClient.authToken is already set,
        // or null, when the first refresh sends a request.
        loadSavedUserSession()
        // Apply sounds-enabled preference to the sound manager
        FishTokSoundManager.setSoundEnabled(_appSettings.value.soundsEnabled)
        
        // Schedule periodic data sync
        syncManager.schedulePeriodicSync()

        // On startup: purge old demo data, fetch server config & top anglers,
        // then load the remaining content
        CoroutineScope(Dispatchers.IO).launch {
            // Each step here catches its own errors, so one failing fetch does not stop the later
            // ones; the old demo rows are removed before the fresh content is written into the
            // same tables.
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
            // Every true emission refreshes the five cached feeds; the online list, server config,
            // top creators and live streams are fetched only at startup or on request.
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
        // The flag alone does not restore a session: a set flag with no stored token is treated as
        // signed out and reset below.
        val isLoggedIn = prefs.getBoolean("is_logged_in", false)
        if (isLoggedIn) {
            val storedToken = secureSession.read()
            // Only restore an authenticated session if we hold a real backend token.
            if (storedToken.isNullOrBlank()) {
                // Clears the flag and any old plaintext token key, so the next start does not try
                // to restore this session again.
                prefs.edit().putBoolean("is_logged_in", false).remove("auth_token").apply()
                _currentUser.value = null
                FishTokApiClient.authToken = null
                return
            }
            // Missing keys fall back to the defaults given here, for example an id of 1 and the
            // role "angler"; only the token comes from the encrypted store.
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
                authToken = storedToken
            )
            // Prime the API client with the restored token.
            FishTokApiClient.authToken = storedToken
        } else {
            // Not signed in — ensure no stale token is left in memory
            _currentUser.value = null
            FishTokApiClient.authToken = null
        }
    }

    /** Persists a session; throws if no non-blank token is available. */
    internal fun persistUserSession(user: UserProfile, serverToken: String?) {
        // A non-null serverToken wins over user.authToken; if the chosen value is null or blank
        // the method throws before anything is stored, so a failed sign-in leaves the previous
        // session untouched.
        val token = serverToken ?: user.authToken
        val validToken = token?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("The server did not return a valid session. Please sign in again.")
        secureSession.save(validToken)
        // Profile fields go into plain prefs so loadSavedUserSession can rebuild the UserProfile
        // on the next start.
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
        // The in-memory user keeps the token, while the copies written to prefs and to the
        // database leave it out.
        _currentUser.value = user.copy(authToken = validToken)

        // Use the new token for API calls
        FishTokApiClient.authToken = validToken
    }

    // --- PRIVACY & APP SETTINGS ---

    private fun loadAppSettings(): UserAppSettings {
        // Each toggle defaults to true when it was never saved; the muted list is read back in its
        // saved casing, while loadMutedUsers lowercases it for the lookup set.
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
        // Lowercased on load so names saved in any casing still match the normalised names that
        // isUserFollowed compares against.
        return prefs.getStringSet("followed_anglers", emptySet())?.map { it.lowercase() }?.toSet() ?: emptySet()
    }

    private fun loadMutedUsers(): Set<String> {
        return prefs.getStringSet("setting_muted_users", emptySet())?.map { it.lowercase() }?.toSet() ?: emptySet()
    }

    /**
     * Writes every setting to prefs, then updates the flows and the sound manager, so observers
     * see the new settings after they are already stored.
     */
    fun updateAppSettings(settings: UserAppSettings) {
        prefs.edit().apply {
            putBoolean("setting_messages_enabled", settings.messagesEnabled)
            putBoolean("setting_calls_enabled", settings.callsEnabled)
            putBoolean("setting_sounds_enabled", settings.soundsEnabled)
            putBoolean("setting_bite_alarms_enabled", settings.biteAlarmsEnabled)
            putBoolean("setting_notifications_enabled", settings.notificationsEnabled)
            putBoolean("setting_require_follow_msg", settings.requireFollowToMessage)
            putBoolean("setting_show_online_status", settings.showOnlineStatus)
            putStringSet("setting_muted_users", settings.mutedUsers.toSet())
        }.apply()
        _appSettings.value = settings
        // The lookup set is lowercased here while prefs keep the list as given, so isUserMuted
        // matches "@Pike" and "pike" alike.
        _mutedUsers.value = settings.mutedUsers.map { it.lowercase() }.toSet()

        // Apply sounds-enabled preference to the sound manager
        FishTokSoundManager.setSoundEnabled(settings.soundsEnabled)
    }

    fun isUserFollowed(username: String): Boolean {
        // Normalises the input the same way the follow set is built, for example " @Pike_Hunter"
        // becomes "pike_hunter".
        val formal = username.trim().lowercase().removePrefix("@")
        return _followedUsers.value.contains(formal)
    }

    fun isUserOnline(username: String): Boolean {
        val u = username.trim().lowercase().removePrefix("@")
        return u in _onlineUsernames.value
    }

    /**
     * Sends a presence heartbeat before asking for the online list, so this device reports itself
     * online before it reads who else is; a failed response or an exception keeps the last known
     * set.
     */
    suspend fun refreshOnlineUsers() {
        withContext(Dispatchers.IO) {
            try {
                val api = FishTokApiClient.apiService
                api.sendPresenceHeartbeat()
                val resp = api.getOnlineUsers()
                if (resp.isSuccessful) {
                    // A successful reply with no body or no user list replaces the set with an
                    // empty one, and entries without a username are dropped.
                    val names = resp.body()?.users?.mapNotNull { dto ->
                        dto.username?.trim()?.lowercase()?.removePrefix("@")
                    }?.toSet() ?: emptySet()
                    _onlineUsernames.value = names
                }
            } catch (_: Exception) { }
        }
    }

    // ── Follow list (local) ──

    fun toggleFollowUser(username: String, followingFromServer: Boolean? = null): Boolean {
        // Returns the new follow state; a server answer passed in followingFromServer is applied
        // as given, while null flips the current local state.
        val uname = username.trim().lowercase().removePrefix("@")
        val current = _followedUsers.value.toMutableSet()
        // Example: with "pike" already followed and followingFromServer null, nowFollowing becomes
        // false and "pike" is removed from the set.
        val nowFollowing = followingFromServer ?: !current.contains(uname)
        if (nowFollowing) current.add(uname) else current.remove(uname)
        _followedUsers.value = current
        prefs.edit().putStringSet("followed_anglers", current).apply()
        // Mirror the new follow state onto the cached videos of this user
        CoroutineScope(Dispatchers.IO).launch {
            try {
                videoDao.getAllVideosList().forEach { v ->
                    if (v.username.equals(uname, ignoreCase = true)) videoDao.updateVideo(v.copy(isFollowing = nowFollowing))
                }
            } catch (_: Exception) { }
        }
        return nowFollowing
    }

    /**
     * Changes nothing locally; it returns the server's follow state, false for an error response
     * or a missing body, and lets network exceptions reach the caller.
     */
    suspend fun toggleFollowById(user: UserProfile): Boolean = withContext(Dispatchers.IO) {
        val api = FishTokApiClient.apiService
        val resp = api.toggleFollow(user.id)
        if (resp.isSuccessful) {
            resp.body()?.isFollowing ?: false
        } else false
    }

    fun isUserMuted(username: String): Boolean {
        val u = username.trim().lowercase().removePrefix("@")
        return u in _mutedUsers.value
    }

    /**
     * Blank names are ignored; updateAppSettings then persists the list and sets _mutedUsers again
     * from the same names.
     */
    fun muteUser(username: String) {
        val u = username.trim().lowercase().removePrefix("@")
        if (u.isBlank()) return
        val next = _mutedUsers.value.toMutableSet().apply { add(u) }
        _mutedUsers.value = next
        updateAppSettings(_appSettings.value.copy(mutedUsers = next.toList()))
    }

    /**
     * Has no blank check; removing a name that is not muted still rewrites the stored settings
     * with the same list.
     */
    fun unmuteUser(username: String) {
        val u = username.trim().lowercase().removePrefix("@")
        val next = _mutedUsers.value.toMutableSet().apply { remove(u) }
        _mutedUsers.value = next
        updateAppSettings(_appSettings.value.copy(mutedUsers = next.toList()))
    }

    // Server config
    suspend fun fetchServerConfig(): Any = withContext(Dispatchers.IO) {
        // Stores the server config when the reply has a body, then calls getEnvConfig, whose
        // result becomes the return value; on an exception the return value is the result of the
        // log call, and callers in this class ignore it.
        try {
            val api = FishTokApiClient.apiService
            val resp = api.getServerConfig()
            if (resp.isSuccessful && resp.body() != null) {
                _serverConfig.value = resp.body()!!
            }
            api.getEnvConfig()
        } catch (e: Exception) {
            Log.d(TAG, "Using server config: ${e.message}")
        }
    }

    fun getAllVideos(): Flow<List<VideoPost>> = videoDao.getAllVideos()

    /**
     * Refreshes the followed users and the saved and liked ids, then pulls the
     * "list" feed and stores it in the DAO. If that response is unusable, the
     * direct fallback endpoint is tried. On any error the local cache is kept.
     */
    suspend fun refreshVideos(): Unit = withContext(Dispatchers.IO) {
        // Follows and saved and liked ids are refreshed first so that applyPersonalVideoStates
        // marks the new feed with current data.
        try {
            refreshFollowedUsers()
            refreshSavedAndLikedIds()
            val resp = FishTokApiClient.apiService.getVideos(action = "list", limit = 50)
            val body = resp.body()
            // A reply with a non-blank error field counts as unusable and sends control on to the
            // fallback endpoint.
            if (resp.isSuccessful && body != null && body.error.isNullOrBlank()) {
                val entities = applyPersonalVideoStates(body.list ?: emptyList())
                // replaceVideos swaps the cached feed for the server list instead of merging into
                // it.
                videoDao.replaceVideos(entities)
                Log.i(TAG, "Reconciled ${entities.size} videos from fishtok.org")
                return@withContext
            }

            val endpointEntities = FishTokApiClient.fetchVideosDirect()
            // An empty fallback result leaves the cache as it is, so a fetch that brings nothing
            // back does not wipe the feed.
            if (endpointEntities.isEmpty()) {
                return@withContext
            }
            videoDao.replaceVideos(applyPersonalVideoStates(endpointEntities))
            Log.i(TAG, "Reconciled ${endpointEntities.size} videos from fallback endpoint")
        } catch (e: Exception) {
            Log.d(TAG, "Fallback to local cache for videos: ${e.message}")
        }
    }

    /**
     * Find the current liked state for a video in the cached feed, flip it
     * locally, persist it, and push the toggle upstream.
     */
    suspend fun toggleLike(video: VideoPost): Unit = withContext(Dispatchers.IO) {
        // The current state comes from the cached row, not from the passed video, so a stale UI
        // object cannot flip the wrong way; a video not in the cache counts as not liked. The
        // local write happens before the network call, and a network exception reaches the caller
        // after the local state has already changed.
        val cached = videoDao.getAllVideosList().firstOrNull { it.id == video.id }?.isLiked ?: false
        val next = !cached
        videoDao.updateVideoLiked(video.id, next)
        updateStoredVideoId("liked_video_ids", video.id, next)
        FishTokApiClient.apiService.likeVideo(com.tellemex.data.api.LikeVideoRequest(video.id, next))
    }

    /**
     * Toggle the cached saved state, update the stored id set, and mirror
     * the state upstream.
     */
    suspend fun toggleSave(video: VideoPost): Unit = withContext(Dispatchers.IO) {
        // Works like toggleLike: the cached row decides the new state, and the database and stored
        // id set are updated before the request is sent.
        val cached = videoDao.getAllVideosList().firstOrNull { it.id == video.id }?.isSaved ?: false
        val next = !cached
        videoDao.updateVideoSaved(video.id, next)
        updateStoredVideoId("saved_video_ids", video.id, next)
        FishTokApiClient.apiService.saveVideo(com.tellemex.data.api.SaveVideoRequest(video.id, next))
    }

    /**
     * Ids are stored as strings in a string set; entries that are not whole numbers are dropped
     * when read.
     */
    private fun storedVideoIds(key: String): Set<Int> {
        return prefs.getStringSet(key, emptySet())
            .orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .toSet()
    }

    /**
     * Reads the stored set, adds or removes the id and writes the whole set back, so an id that is
     * already present or already absent leaves the set unchanged.
     */
    private fun updateStoredVideoId(key: String, videoId: Int, enabled: Boolean) {
        val updated = storedVideoIds(key)
            .toMutableSet()
            .also { ids ->
                if (enabled) ids += videoId else ids -= videoId
            }
        prefs.edit().putStringSet(key, updated.map { it.toString() }.toSet()).apply()
    }

    /**
     * The server's flags are replaced by this device's sets: a video counts as saved or liked only
     * if its id is in the stored sets, and as followed if its normalised username is in the follow
     * set.
     */
    private fun applyPersonalVideoStates(videos: List<VideoPost>): List<VideoPost> {
        val savedIds = storedVideoIds("saved_video_ids")
        val likedIds = storedVideoIds("liked_video_ids")
        val followed = _followedUsers.value
        return videos.map { video ->
            video.copy(
                isSaved = savedIds.contains(video.id),
                isLiked = likedIds.contains(video.id),
                isFollowing = followed.contains(
                    video.username.trim().lowercase(Locale.ROOT).removePrefix("@"),
                ),
            )
        }
    }

    private suspend fun refreshFollowedUsers() {
        // Follow lists belong to an account, so nothing is requested while signed out.
        if (_currentUser.value == null) return
        try {
            val resp = FishTokApiClient.apiService.getFollowingUsers()
            if (!resp.isSuccessful) return
            val usernames = resp.body()?.following
                ?.mapNotNull { it.username?.trim()?.lowercase(Locale.ROOT)?.removePrefix("@") }
                ?.toSet()
                .orEmpty()
            // The server list replaces the local set completely, including names that were only
            // followed locally.
            _followedUsers.value = usernames
            prefs.edit().putStringSet("followed_anglers", usernames).apply()
        } catch (e: Exception) {
            // Keep the previously known followed users.
        }
    }

    suspend fun getOwnFollowUsers(showFollowers: Boolean): Result<List<UserProfile>> = withContext(Dispatchers.IO) {
        loadOwnFollowUsers(showFollowers)
    }

    private suspend fun refreshSavedAndLikedIds() {
        // Signed out there are no per-account ids to fetch, and the stored sets stay as they are.
        if (_currentUser.value == null) return
        try {
            val savedResp = FishTokApiClient.apiService.getSavedVideoIds()
            if (savedResp.isSuccessful) {
                // Each list is written on its own, so a failed liked request still keeps a saved
                // list that was already stored.
                prefs.edit()
                    .putStringSet("saved_video_ids", savedResp.body()?.videoIds?.map { it.toString() }?.toSet().orEmpty())
                    .apply()
            }
            val likedResp = FishTokApiClient.apiService.getLikedVideoIds()
            if (likedResp.isSuccessful) {
                prefs.edit()
                    .putStringSet("liked_video_ids", likedResp.body()?.videoIds?.map { it.toString() }?.toSet().orEmpty())
                    .apply()
            }
        } catch (e: Exception) {
            // Keep the locally stored ids.
        }
    }

    suspend fun toggleFollow(video: VideoPost): Unit = withContext(Dispatchers.IO) {
        toggleFollowOnIo(video)
    }

    fun getCommentsForVideo(videoId: Int): Flow<List<VideoComment>> = commentDao.getCommentsForVideo(videoId)

    suspend fun refreshCommentsForVideo(videoId: Int): Unit = withContext(Dispatchers.IO) {
        // Only cached videos with a remote id can load comments; exceptions from the request or
        // the insert reach the caller.
        videoDao.getVideoById(videoId)?.remoteVideoId?.let { remoteVideoId ->
            val comments = FishTokApiClient.apiService.getComments(remoteVideoId)
            commentDao.insertComments(comments)
        }
    }

    suspend fun addComment(videoId: Int, text: String, user: UserProfile) = withContext(Dispatchers.IO) {
        // The temporary id comes from the clock plus the video id; the row lives only until the
        // server accepts the comment, when it is deleted.
        val localId = abs((System.currentTimeMillis() + videoId).toInt())
        val comment = VideoComment(
            id = localId,
            videoId = videoId,
            userId = user.id,
            username = user.username,
            userAvatar = user.avatar,
            userVerified = user.verified,
            text = text,
            timestamp = "Just now"
        )
        commentDao.insertComment(comment)
        val currentPosts = videoDao.getAllVideosList()
        // The comment count is raised by one on the cached row and the whole cached list is
        // written back through insertVideos.
        val updatedPosts = currentPosts.map { if (it.id == videoId) it.copy(comments = it.comments + 1) else it }
        videoDao.insertVideos(updatedPosts)
        // Remote failures are ignored, so the local comment and count stay in place. Once the server
        // takes the comment, its copy replaces the local one, so a refresh does not show it twice.
        val taken = try { FishTokApiClient.apiService.addComment(videoId, comment).body()?.confirmed() == true } catch (_: Exception) { false }
        // Deletes the local row only after the server confirms, so an unconfirmed comment stays
        // visible.
        if (taken) commentDao.deleteCommentById(localId)
        // Loads the server's comments, which then include the accepted copy.
        try { refreshCommentsForVideo(videoId) } catch (_: Exception) { }
    }

    suspend fun uploadVideo(title: String, description: String, fishType: String, location: String, tags: List<String>, user: UserProfile, videoUri: Uri, customThumbnail: String? = null, customVideoUrl: String? = null): Result<VideoPost> = withContext(Dispatchers.IO) {
        // Needs a token and a signed-in user whose id matches the uploader; the token value is
        // kept so later steps can check it did not change.
        val authToken = FishTokApiClient.authToken
        if (authToken.isNullOrBlank() || _currentUser.value?.id != user.id) {
            return@withContext Result.failure(IllegalStateException("Please sign in again."))
        }

        // The picked content is copied into a temporary file in the cache directory, because the
        // multipart body is built from a File.
        val tempFile = File.createTempFile("fishtok_upload_", ".video", context.cacheDir)
        try {
            // use closes both streams on every path; a null input stream or a failed size rule
            // throws, and the catch below deletes the partial file.
            context.contentResolver.openInputStream(videoUri).use { input ->
                checkNotNull(input) { "Unable to read the selected video." }
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var totalBytes = 0L
                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead < 0) break
                        totalBytes += bytesRead
                        // The limit is checked after each read and before the write, so an
                        // oversized video stops copying as soon as the total passes 104,857,600
                        // bytes.
                        require(totalBytes <= MAX_VIDEO_UPLOAD_BYTES) { "Video must be 100 MB or smaller." }
                        output.write(buffer, 0, bytesRead)
                    }
                    // A stream that gives no bytes fails here instead of uploading an empty file.
                    require(totalBytes > 0) { "The selected video is empty. Choose it again." }
                }
            }
        } catch (error: Exception) {
            tempFile.delete()
            return@withContext Result.failure(error)
        }

        val uploadedVideoUrl = try {
            // The signed-in account must not have changed while the file was being copied.
            if (FishTokApiClient.authToken != authToken) error("Your sign-in changed. Reopen the upload form.")
            // Falls back to video/mp4 when the content resolver reports no MIME type.
            val mimeType = context.contentResolver.getType(videoUri) ?: "video/mp4"
            val videoPart = MultipartBody.Part.createFormData(
                "video", tempFile.name, tempFile.asRequestBody(mimeType.toMediaTypeOrNull())
            )
            val response = FishTokApiClient.apiService.uploadVideoFile(video = videoPart)
            val body = response.body()
            // The upload counts only if the response is successful and returns a non-blank video
            // URL; the server's error text is used as the failure message when it has one.
            check(response.isSuccessful && !body?.videoUrl.isNullOrBlank()) { body?.error ?: "Video upload failed." }
            body!!.videoUrl!!
        } catch (error: Exception) {
            tempFile.delete()
            return@withContext Result.failure(error)
        }
        // The temporary file is deleted on the success path as well as in both catch blocks.
        tempFile.delete()

        // The local id is the clock in milliseconds modulo 100000, for example a clock ending in
        // 1234567 gives 34567, so it always lies between 0 and 99999.
        val timestamp = (System.currentTimeMillis() % 100000).toInt()
        val thumbnailUrl = customThumbnail?.takeIf { it.isNotBlank() }.orEmpty()
        // A non-blank custom video URL is published instead of the address returned by the file
        // upload.
        val remoteVideoUrl = customVideoUrl?.takeIf { it.isNotBlank() } ?: uploadedVideoUrl
        val newPost = VideoPost(
            id = timestamp,
            userId = user.id,
            username = user.username,
            userAvatar = user.avatar,
            userVerified = user.verified,
            title = title,
            description = description,
            fishType = fishType,
            location = location,
            tags = tags,
            videoUrl = remoteVideoUrl,
            thumbnailUrl = thumbnailUrl,
            views = 1,
            likes = 0,
            comments = 0,
            isLiked = false,
            timestamp = "Just now"
        )

        try {
            // Checked again because the file upload may have taken long enough for the account to
            // change.
            if (FishTokApiClient.authToken != authToken) error("Your sign-in changed. Reopen the upload form.")
            val body = mapOf(
                "title" to title,
                "description" to description,
                "fishType" to fishType,
                "location" to location,
                "tags" to tags,
                "user_id" to user.id,
                "username" to user.username,
                "video_url" to remoteVideoUrl,
                "thumbnail" to thumbnailUrl
            )
            val response = FishTokApiClient.apiService.createVideo(body = body)
            val confirmation = response.body()
            // The post counts as published only when the server confirms it; until then nothing is
            // written to the local cache.
            check(response.isSuccessful && confirmation != null && confirmation.confirmed()) {
                confirmation?.error ?: "Video could not be published."
            }
        } catch (error: Exception) {
            return@withContext Result.failure(error)
        }

        // The refresh brings in the server's copy of the post; the returned newPost is built
        // locally and is not written to the database.
        try { refreshVideos() } catch (_: Exception) { }
        Result.success(newPost)
    }

    suspend fun deleteVideo(videoId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        // Deletes the cached row only after the server confirms the delete; see
        // deleteVideoOnServer.
        deleteVideoOnServer(videoId)
    }

    /**
     * The stream list is replaced only on a successful response; failures keep the previous list.
     */
    suspend fun fetchLiveStreams() = withContext(Dispatchers.IO) {
        try {
            val res = FishTokApiClient.apiService.getLiveStreams()
            if (res.isSuccessful) {
                _liveStreams.value = res.body()?.streams ?: emptyList()
            }
        } catch (_: Exception) { /* silent refresh */ }
    }

    /**
     * Returns the server's new stream id, or a failure carrying the server's error text.
     */
    suspend fun startLiveStream(title: String, location: String, targetFish: String): Result<Int> = withContext(Dispatchers.IO) {
        startLiveStreamOnServer(title, location, targetFish)
    }

    suspend fun endLiveStream(streamId: Int, viewersPeak: Int) = withContext(Dispatchers.IO) {
        endLiveStreamOnServer(streamId, viewersPeak)
    }

    suspend fun getLiveKitToken(streamId: Int): Result<LiveKitTokenResponse> = withContext(Dispatchers.IO) {
        getLiveKitTokenOnServer(streamId)
    }

    // ── Call operations ───────────────────────────────────────────────────────

    /**
     * Initiate a call.
     * Returns the parsed [CallSession] inside a success [Result]; a failure [Result]
     * means the server did not confirm the call, returned an unusable response or
     * pointed to an untrusted room address.
     */
    suspend fun initiateCall(toUsername: String, isVideo: Boolean): Result<CallSession> =
        withContext(Dispatchers.IO) {
            // An empty name is used when signed out; it fills fromUser only when the session has
            // to be built from flat fields.
            val fromUsername = _currentUser.value?.username ?: ""
            return@withContext try {
                val response = FishTokApiClient.apiService.initiateCall(
                    CallInitiateRequest(toUsername = toUsername, isVideo = if (isVideo) 1 else 0)
                )
                val body = response.body()
                // A nested session object is used as is; otherwise one is built from the flat
                // fields, and a missing or blank callId leaves session null.
                val session = body?.session ?: body?.let {
                    val identifier = it.callId?.takeIf(String::isNotBlank) ?: return@let null
                    CallSession(
                        callId = identifier,
                        fromUser = fromUsername,
                        toUser = toUsername,
                        isVideo = isVideo,
                        status = it.status ?: "ringing",
                        roomUrl = it.roomUrl.orEmpty()
                    )
                }
                when {
                    // A failed response, no session or a blank room URL all produce the same
                    // failure, with the server's error text when it sent one.
                    !response.isSuccessful || session == null || session.roomUrl.isBlank() -> {
                        Result.failure(IllegalStateException(
                            body?.error ?: "The call service did not provide a joinable room."
                        ))
                    }
                    // The thrown exception is caught by the catch below and returned as a failure
                    // Result, like any other error here.
                    !TrustedCallUrl.isTrusted(session.roomUrl) -> {
                        // Fail closed: a response cannot redirect us to an arbitrary host.
                        throw IllegalArgumentException("The call server returned an untrusted address.")
                    }
                    else -> Result.success(session)
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /** Answer an incoming call. */
    suspend fun answerCall(callId: String): Result<CallSession> = withContext(Dispatchers.IO) {
        // Returns a failure Result for an unusable reply or a room URL that TrustedCallUrl
        // rejects; see answerCallOnServer.
        answerCallOnServer(callId)
    }

    /** Get active calls. */
    suspend fun getActiveCalls(): List<CallSession> = withContext(Dispatchers.IO) {
        // Gives an empty list on any error instead of throwing.
        getActiveCallsOnServer()
    }

    /** Get status of a call. */
    suspend fun getCallStatus(callId: String): String = withContext(Dispatchers.IO) {
        // Gives an empty string when the status cannot be read.
        getCallStatusOnServer(callId)
    }

    /** End a call. */
    suspend fun endCall(callId: String) = withContext(Dispatchers.IO) {
        // Best effort: failures are swallowed, so the call always ends locally.
        endCallOnServer(callId)
    }

    fun getAllListings(): Flow<List<MarketplaceListing>> = marketplaceDao.getAllListings()

    /**
     * The direct endpoint is tried first; only when it returns nothing are the listings and
     * products endpoints both queried, each inserted when non-empty.
     */
    suspend fun refreshMarketplace() {
        withContext(Dispatchers.IO) {
            try {
                val directListings = FishTokApiClient.fetchMarketplaceDirect()
                if (directListings.isNotEmpty()) {
                    Log.i(TAG, "Fetched ${directListings.size} marketplace items from angler-hub.example")
                    // Inserts into the cache without removing older listings, unlike the video
                    // refresh.
                    marketplaceDao.insertListings(directListings)
                    return@withContext
                }

                val listingsResponse = FishTokApiClient.apiService.getMarketplaceListings()
                if (listingsResponse.isSuccessful && !listingsResponse.body()?.list.isNullOrEmpty()) {
                    marketplaceDao.insertListings(listingsResponse.body()!!.list)
                }

                val productsResponse = FishTokApiClient.apiService.getProducts()
                if (productsResponse.isSuccessful && !productsResponse.body()?.list.isNullOrEmpty()) {
                    marketplaceDao.insertListings(productsResponse.body()!!.list)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The publish step runs first, and its exceptions reach the caller; only the cache write after
     * it is allowed to fail quietly.
     */
    suspend fun addListing(draft: ListingDraft, user: UserProfile): Any {
        return withContext(Dispatchers.IO) {
            // Publishing failures propagate; only the local cache write is best-effort.
            val published = MarketplacePublisher(context).publish(draft, user.id)
            try {
                marketplaceDao.insertListing(
                    MarketplaceListing(
                        published.id, user.id, user.username, draft.location, draft.title,
                        draft.price.toDouble(), draft.category, draft.description, published.image,
                        buyNowUrl = draft.buyNowUrl,
                        status = "active"
                    )
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not mistaken for a failed cache
                // write; the kotlinx CancellationException is this same class.
                throw e
            } catch (e: Exception) {
                // The listing stays published on the server; a later refreshMarketplace can bring
                // it into the cache.
                Log.w(TAG, "Listing saved remotely; local cache refresh required.")
            }
        }
    }

    suspend fun deleteListing(listingId: Int) {
        withContext(Dispatchers.IO) {
            // Removes only the cached row; no server request is made here.
            marketplaceDao.deleteListingById(listingId)
        }
    }

    fun getAllLakes(): Flow<List<LakeSpot>> = locationDao.getAllLakes()

    fun getAllMarkets(): Flow<List<FishMarket>> = locationDao.getAllMarkets()

    suspend fun refreshLakes() {
        withContext(Dispatchers.IO) {
            try {
                // Lakes are inserted only when the direct fetch returns any, while markets are
                // fetched every time; a failed market fetch leaves the lakes already written.
                val directLakes = FishTokApiClient.fetchLakesDirect()
                if (directLakes.isNotEmpty()) {
                    Log.i(TAG, "Fetched ${directLakes.size} lakes from angler-hub.example")
                    locationDao.insertLakes(directLakes)
                }
                locationDao.insertMarkets(FishTokApiClient.apiService.fetchMarkets())
            } catch (e: Exception) {
            }
        }
    }

    fun getTideStations(): List<TideStation> {
        // Builds a fixed list of five stations in code with no network or database access, so the
        // same times and heights come back on every call.
        return listOf(
            TideStation(
                stationId = 1, stationName = "Hastings Beach & Pier", county = "East Sussex",
                nextEventType = "High Tide", nextEventTime = "14:42", nextEventHeight = "6.8m",
                tablePoints = listOf(
                    TidePoint("Low", "02:15", "1.1m", true),
                    TidePoint("High", "08:30", "6.5m", true),
                    TidePoint("Low", "14:42", "1.3m", false),
                    TidePoint("High", "21:05", "6.8m", false)
                ),
                fishingStrategy = "Bass & Whiting feeding aggressively on the flooding tide 2 hours before high water near rock groynes."
            ),
            TideStation(
                stationId = 2, stationName = "Eastbourne Beach & Sovereign Harbour", county = "East Sussex",
                nextEventType = "High Tide", nextEventTime = "14:28", nextEventHeight = "6.9m",
                tablePoints = listOf(
                    TidePoint("Low", "02:02", "0.9m", true),
                    TidePoint("High", "08:18", "6.7m", true),
                    TidePoint("Low", "14:28", "1.1m", false),
                    TidePoint("High", "20:52", "7.1m", false)
                ),
                fishingStrategy = "Target Flatfish & Mackerel off the shingle banks during slack water and early ebb."
            ),
            TideStation(
                stationId = 3, stationName = "Dover Admiralty Pier", county = "Kent",
                nextEventType = "High Tide", nextEventTime = "15:10", nextEventHeight = "6.2m",
                tablePoints = listOf(
                    TidePoint("Low", "02:40", "1.4m", true),
                    TidePoint("High", "09:05", "6.0m", true),
                    TidePoint("Low", "15:10", "1.5m", false),
                    TidePoint("High", "21:38", "6.3m", false)
                ),
                fishingStrategy = "Codling & Pollack active around deep water drop-offs on strong spring tides."
            ),
            TideStation(
                stationId = 4, stationName = "Brighton Marina", county = "East Sussex",
                nextEventType = "High Tide", nextEventTime = "14:15", nextEventHeight = "6.4m",
                tablePoints = listOf(
                    TidePoint("Low", "01:50", "1.2m", true),
                    TidePoint("High", "08:05", "6.2m", true),
                    TidePoint("Low", "14:15", "1.3m", false),
                    TidePoint("High", "20:38", "6.6m", false)
                ),
                fishingStrategy = "East arm provides excellent float fishing for Garfish, Wrasse and Mullet around high tide."
            ),
            TideStation(
                stationId = 5, stationName = "Camber Sands & Dungeness", county = "Kent / East Sussex Border",
                nextEventType = "High Tide", nextEventTime = "14:55", nextEventHeight = "7.2m",
                tablePoints = listOf(
                    TidePoint("Low", "02:25", "0.8m", true),
                    TidePoint("High", "08:45", "7.0m", true),
                    TidePoint("Low", "14:55", "1.0m", false),
                    TidePoint("High", "21:18", "7.3m", false)
                ),
                fishingStrategy = "Deep water shingle at Dungeness produces Smooth-hound, Rays and Bass on night tides."
            )
        )
    }

    fun getAllMessages(): Flow<List<DirectMessage>> = messageDao.getAllMessages()

    fun getConversation(u1: Int, u2: Int): Flow<List<DirectMessage>> = messageDao.getConversation(u1, u2)

    // --- Messages & Notifications ---

    suspend fun refreshMessages() {
        // The current user id may be null when signed out and is passed to the direct fetch as it
        // is.
        withContext(Dispatchers.IO) {
            try {
                val userId = _currentUser.value?.id
                // 1. Try to fetch all messages directly from messages.php
                val directMessages = com.tellemex.data.api.FishTokApiClient.fetchMessagesDirect(userId)
                
                if (directMessages.isNotEmpty()) {
                    Log.i(TAG, "Fetched ${directMessages.size} messages from messages.php")
                    messageDao.insertMessages(directMessages)
                } else {
                    // 2. Fallback to standard API service getInbox if direct is empty
                    val response = FishTokApiClient.apiService.getInbox("inbox")
                    if (response.isSuccessful && response.body() != null) {
                        val fetchedMessages = response.body()?.messages
                        if (!fetchedMessages.isNullOrEmpty()) {
                            messageDao.insertMessages(fetchedMessages)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Message sync note: ${e.message}")
            }
        }
    }

    suspend fun sendMessage(
        fromUser: UserProfile,
        toUserId: Int,
        toUsername: String,
        text: String,
        listingId: Int? = null,
        listingTitle: String? = null,
    ): Any? = withContext(Dispatchers.IO) {
        // Stores the message locally at once and syncs it with the server; see sendMessageSuspend.
        sendMessageSuspend(fromUser, toUserId, toUsername, text, listingId, listingTitle)
    }

    fun getAllNotifications(): Flow<List<FishTokNotification>> = notificationDao.getAllNotifications()

    fun getUnreadNotificationCount(): Flow<Int> = notificationDao.getUnreadCount()

    suspend fun markNotificationsRead(): Any = withContext(Dispatchers.IO) {
        // Local notifications are marked read first, so the badge clears even when the server call
        // fails.
        notificationDao.markAllAsRead()
        // Also clear server notifications remotely
        try {
            FishTokApiClient.apiService.markServerNotificationsRead(
            )
        } catch (e: Exception) {}
    }

    suspend fun deleteNotification(id: Int) {
        withContext(Dispatchers.IO) {
            notificationDao.deleteNotificationById(id)
            // If it's a server ID (at least 1000000), notify the server too
            if (id >= SERVER_NOTIFICATION_ID_OFFSET) {
                try {
                    FishTokApiClient.apiService.deleteServerNotification(
                        serverId = id - SERVER_NOTIFICATION_ID_OFFSET
                    )
                } catch (e: Exception) {
                }
            }
        }
    }

    suspend fun clearAllNotifications(): Any = withContext(Dispatchers.IO) {
        // Local rows are removed first; the server call after it is best effort.
        notificationDao.deleteAllNotifications()
        // Also tell server to clear it
        try {
            FishTokApiClient.apiService.clearServerNotifications(
            )
        } catch (e: Exception) {}
    }

    // ────────────────────────────────────────────────────
    //  --- REAL-TIME ALERTS & SYNC ---
    //  Manual and active server fetching
    // ────────────────────────────────────────────────────

    /**
     * Fetches the server notifications, stores them locally and shows a heads-up
     * alert for new unread ones when notifications are enabled.
     */
    suspend fun refreshServerNotifications(): Unit = withContext(Dispatchers.IO) {
        try {
            // Server notifications belong to an account, so nothing is fetched while signed out.
            if (_currentUser.value == null) return@withContext
            val response = FishTokApiClient.apiService.getServerNotifications()
            if (response.isSuccessful) {
                val body = response.body() ?: return@withContext
                body.notifications.forEach { dto ->
                    val alertId = dto.id + SERVER_NOTIFICATION_ID_OFFSET // mapping server ID to local ID range
                    // Whether the row existed is read before the insert, so a notification already
                    // stored never raises a second heads-up alert.
                    val existing = notificationDao.getNotificationById(alertId)
                    val isFirstInsert = (existing == null)
                    // The insert runs for every notification, so server changes such as read state
                    // reach the stored row.
                    notificationDao.insertNotification(
                        FishTokNotification(
                            id = alertId,
                            title = dto.title,
                            text = dto.message,
                            type = dto.type,
                            relatedId = dto.relatedId,
                            timestamp = dto.timestamp,
                            isRead = dto.isRead
                        )
                    )
                    // Broadcast direct heads-up notification if first-time and setting is active
                    if (isFirstInsert && !dto.isRead && _appSettings.value.notificationsEnabled) {
                        // Only new, unread notifications alert, and only while notifications are
                        // enabled in the app settings.
                        FishTokNotificationManager.showServerAlert(
                            context = context,
                            title = dto.title,
                            body = dto.message,
                            type = dto.type,
                            relatedId = dto.relatedId,
                            id = alertId
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Server notification sync: ${e.message}")
        }
    }

    suspend fun simulateCommunityAlert() {
        withContext(Dispatchers.IO) {
            // The newest catch in the feed cache is stored and shown as the server alerts are, while
            // notifications and bite alarms are both on.
            val settings = _appSettings.value
            // Both switches must be on; otherwise nothing is stored or shown.
            if (!settings.notificationsEnabled || !settings.biteAlarmsEnabled) return@withContext
            // The most recent video by createdAt is chosen; an empty cache ends the method without
            // an alert.
            val video = videoDao.getAllVideosList().maxByOrNull { it.createdAt } ?: return@withContext
            // Example: video 17 gives alert id 2000017, so the same catch always maps to the same
            // notification id.
            val alertId = video.id + 2000000 // one alert per catch, apart from the server alerts' range
            val text = "@${video.username}: ${video.title}"
            notificationDao.insertNotification(
                FishTokNotification(
                    id = alertId,
                    title = "Catch Alert",
                    text = text,
                    type = "CATCH",
                    relatedId = video.id.toString(),
                    timestamp = Instant.now().toString()
                )
            )
            // Uses the same alert path as server notifications, with the same id as the stored
            // row.
            FishTokNotificationManager.showServerAlert(context, "Catch Alert", text, "CATCH", video.id.toString(), alertId)
        }
    }

    // ────────────────────────────────────────────────────
    //  --- EXPLORE TOP CREATORS (GLOBAL) ---
    // ────────────────────────────────────────────────────

    fun getAllUsers(): Flow<List<UserProfile>> = userDao.getAllUsers()

    /**
     * Fetch real top anglers/creators from FishTok API.
     * Falls back to cached list if the network is unavailable.
     */
    suspend fun fetchTopCreators(): Unit = withContext(Dispatchers.IO) {
        try {
            // First try the remote API if available
            val creators = FishTokApiClient.fetchUsersDirect()
            if (creators.isNotEmpty()) {
                Log.i(TAG, "Fetched ${creators.size} real creators from reel-hub.example")
                _topAnglers.value = creators
                userDao.insertUsers(creators)
                return@withContext
            }
            // If the direct fetch returned nothing, use the API service
            var res = FishTokApiClient.apiService.getTopCreators("top", 30)
            if (res.isSuccessful) {
                val listFromApi = res.body()?.list
                if (listFromApi != null && listFromApi.isNotEmpty()) {
                    _topAnglers.value = listFromApi
                    userDao.insertUsers(listFromApi)
                }
            }
            // The wider list of 50 users only fills the user cache; it does not change topAnglers.
            res = FishTokApiClient.apiService.getAllUsers("list", 50)
            if (res.isSuccessful) {
                val listFromApi = res.body()?.list
                if (listFromApi != null && listFromApi.isNotEmpty()) {
                    userDao.insertUsers(listFromApi)
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Using cached anglers: ${e.message}")
        }
    }

    suspend fun getUserProfile(username: String): UserProfile? = withContext(Dispatchers.IO) {
        // Tries the server first and falls back to the cached top anglers; see loadUserProfile.
        loadUserProfile(username, this@FishTokRepository)
    }

    suspend fun refreshCurrentUserProfile() = withContext(Dispatchers.IO) {
        // Needs both a signed-in user and a token; the token is kept to detect a session change
        // during the request.
        val user = _currentUser.value ?: return@withContext
        val requestToken = FishTokApiClient.authToken ?: return@withContext
        try {
            // Any exception here is caught below and leaves the profile as it was.
            val remote = FishTokApiClient.apiService.getUserProfile("me", user.username)
            val remoteUser = remote.body()?.user?.toDomain()
            // Only apply the result if the session did not change while the request was running.
            if (
                remote.isSuccessful &&
                remoteUser != null &&
                remoteUser.id == user.id &&
                FishTokApiClient.authToken == requestToken &&
                _currentUser.value == user
            ) {
                // The reply is applied only if it is for the same user, the token is unchanged and
                // the current user object is still the one read at the start.
                val authenticatedRemoteUser = remoteUser.copy(authToken = requestToken)
                persistUserSession(authenticatedRemoteUser, requestToken)
                // The token is not written to the database.
                userDao.insertUser(authenticatedRemoteUser.copy(authToken = null))
            }
        } catch (_: Exception) {
            // Errors leave the current profile unchanged.
        }
    }

    suspend fun login(identifier: String, pass: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        // Sign-in and storing the session both run inside runCatching, so any failure comes back
        // as a failure Result; see performLogin.
        performLogin(identifier, pass, this@FishTokRepository)
    }

    suspend fun register(username: String, email: String, pass: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        // Works like login; see performRegister.
        performRegister(username, email, pass, this@FishTokRepository)
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        // The token is removed from encrypted storage first, so even if a later step throws no
        // restorable session is left.
        secureSession.clear()
        messageDao.clearAllMessages()
        notificationDao.deleteAllNotifications()
        userDao.clearAllUsers()
        // The WebView cookie and storage wipe needs the main thread, so the coroutine switches
        // there and then returns to IO for the prefs.
        withContext(Dispatchers.Main) {
            clearUiState()
        }
        prefs.edit().apply {
            putBoolean("is_logged_in", false)
            remove("user_id")
            remove("username")
            remove("display_name")
            remove("email")
            remove("avatar")
            remove("cover_image")
            remove("bio")
            remove("followers")
            remove("following")
            remove("verified")
            remove("role")
            remove("auth_token")
            remove("saved_video_ids")
            remove("liked_video_ids")
            apply()
        }
        // The in-memory token and user are cleared last, after all stored data has been removed.
        FishTokApiClient.authToken = null
        _currentUser.value = null
    }

    // ========== PROFILE UPDATE ==========

    suspend fun updateProfile(
        displayName: String,
        bio: String,
        avatarUrl: String,
        coverUrl: String
    ): Any = withContext(Dispatchers.IO) {
        // A session is required, the display name must be non-blank and at most 100 characters,
        // and the bio at most 10000; each rule throws before any upload.
        val user = _currentUser.value ?: throw IllegalStateException("Please sign in again.")
        val authToken = FishTokApiClient.authToken ?: throw IllegalStateException("Please sign in again.")
        if (displayName.isBlank() || displayName.length > 100) {
            throw IllegalArgumentException("Enter a display name (up to 100 characters).")
        }
        if (bio.length > 10000) {
            throw IllegalArgumentException("Please shorten your bio.")
        }

        val publisher = MarketplacePublisher(context)
        // Uploads local content:// images; other values are normalised as network addresses.
        fun imageAddress(value: String, kind: String): String {
            // Checked before each image, because an upload can take long enough for the session to
            // change.
            if (FishTokApiClient.authToken != authToken) {
                throw IllegalStateException("Your sign-in changed. Reopen your profile.")
            }
            return if (value.startsWith("content://")) {
                publisher.uploadImage(Uri.parse(value), kind)
            } else {
                ProfileImageInput.networkAddress(value)
            }
        }

        // The avatar is handled before the cover; if the cover upload fails the avatar upload has
        // already taken place.
        val savedAvatarUrl = imageAddress(avatarUrl, kind = "avatar")
        val savedCoverUrl = imageAddress(coverUrl, kind = "cover")
        if (FishTokApiClient.authToken != authToken) {
            throw IllegalStateException("Your sign-in changed. Reopen your profile.")
        }
        // The display name is sent under both key spellings so the server can read either one.
        val body = mapOf(
            "displayName" to displayName.trim(),
            "display_name" to displayName.trim(),
            "bio" to bio,
            "avatar" to savedAvatarUrl,
            "cover_image" to savedCoverUrl
        )
        var r = FishTokApiClient.apiService.updateProfilePut(body)
        // A 405 reply to the PUT means the method is not allowed, so the same body is sent again
        // through updateProfile after another token check.
        if (r.code() == 405) {
            if (FishTokApiClient.authToken != authToken) {
                throw IllegalStateException("Your sign-in changed. Reopen your profile.")
            }
            r = FishTokApiClient.apiService.updateProfile(body)
        }
        val resp = r.body()
        // The profile is accepted only with a successful HTTP status, a successful body, no error
        // text and a returned user.
        if (r.isSuccessful && resp?.isSuccessful() == true &&
            resp.error.isNullOrBlank() && resp.user != null
        ) {
            val updated = resp.user.toDomain()
            if (updated.id != user.id || FishTokApiClient.authToken != authToken) {
                throw IllegalStateException("Your sign-in changed. Please sign in again.")
            }
            // The saved cover must come back as the resolved form of the address sent; any other
            // value counts as not saved.
            if (updated.coverImage != FishTokUrlHelper.resolveUrl(savedCoverUrl)) {
                throw IOException("The server did not confirm your banner change. Please report this profile storage error.")
            }
            persistUserSession(updated, authToken)
            // The session is already updated; the value returned is the cache write's result, and
            // a failed cache write only logs.
            return@withContext try {
                userDao.insertUser(updated.copy())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w(TAG, "Profile saved remotely; user cache refresh required.")
            }
        }
        // Reached whenever the reply fails the checks above, with the server's error or message
        // text when it has one.
        throw IOException(
            resp?.error ?: resp?.message ?: "The server could not save your profile. Please try again."
        )
    }

    private suspend fun purgeOldDemoDataIfPresent() {
        try {
            // These usernames come from older demo data; only rows for these names are deleted,
            // other cached content is kept.
            val oldBackendUsernames = listOf(
                "alan_brooke_carp", "sussex_coastal_cams", "scottish_fly_angler",
                "dungeness_deep_sea", "pike_hunter_uk", "sea_bass_dave"
            )
            val legacyDemoUsernames = listOf(
                "pike_predator_uk", "guest_angler", "carp_master_uk",
                "sea_angler_dave", "trout_hunter", "predator_lures",
                "carp_queen", "thames_predator"
            )
            // Targeted purge only.
            videoDao.deleteVideosByUsernames(oldBackendUsernames + legacyDemoUsernames)
            // Videos and users are removed in that order, and any failure is ignored so startup
            // carries on.
            userDao.deleteUsersByUsernames(oldBackendUsernames + legacyDemoUsernames)
        } catch (e: Exception) {
            // Best effort: a failed purge is ignored.
        }
    }

    /**
     * Works like initiateCall: a usable session needs a non-blank room URL that TrustedCallUrl
     * accepts, and every error becomes a failure Result.
     */
    private suspend fun answerCallOnServer(callId: String): Result<CallSession> = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.answerCall(mapOf("call_id" to callId))
            val dto = response.body()
            // Older servers send the call fields flat instead of a nested session
            val session = dto?.session ?: dto?.callId?.takeIf { it.isNotBlank() }?.let {
                // The flat form carries no user names, so both are left empty and the status
                // defaults to "connected".
                CallSession(
                    it,
                    "",
                    "",
                    status = dto.status ?: "connected",
                    roomUrl = dto.roomUrl.orEmpty()
                )
            }
            // error() throws an IllegalStateException, which the catch below turns into a failure
            // Result.
            if (!response.isSuccessful || session?.roomUrl.isNullOrBlank()) {
                error(dto?.error ?: "The call service did not provide a joinable room.")
            }
            require(TrustedCallUrl.isTrusted(session?.roomUrl.orEmpty())) { "The call server returned an untrusted address." }
            // By this point session cannot be null, because a null session has a null room URL and
            // already failed above.
            Result.success(session ?: error("The call service did not provide a joinable room."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun endCallOnServer(callId: String) {
        withContext(Dispatchers.IO) {
            try {
                // Any exception is swallowed, so ending a call never fails for the caller.
                FishTokApiClient.apiService.endCall(mapOf("call_id" to callId))
            } catch (e: Exception) {
            }
        }
    }

    private suspend fun clearUiState() {
        withContext(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                // Clears all cookies and all web storage data, so no web session survives the
                // sign-out.
                CookieManager.getInstance().removeAllCookies(null)
                WebStorage.getInstance().deleteAllData()
            }
        }
    }

    private suspend fun sendMessageSuspend(
        fromUser: UserProfile,
        toUserId: Int,
        toUsername: String,
        text: String,
        listingId: Int?,
        listingTitle: String?
    ) {
        withContext(Dispatchers.IO) {
            // createdAt is the display text "Just now" until the server's copy replaces this row.
            val message = DirectMessage(
                fromUserId = fromUser.id,
                fromUsername = fromUser.username,
                fromAvatar = fromUser.avatar,
                toUserId = toUserId,
                toUsername = toUsername,
                text = text,
                createdAt = "Just now",
                isRead = false,
                listingId = listingId,
                listingTitle = listingTitle
            )
            // The row id returned by the insert is kept so the local copy can be deleted once the
            // server has the message.
            val localId = messageDao.insertMessage(message)
            try {
                // || short-circuits, so the plain endpoint is called only when the direct send
                // returns false; an exception from either skips the delete and the local message
                // stays.
                val sent = FishTokApiClient.sendMessageDirect(fromUser.id, toUserId, text, listingId, listingTitle) ||
                    // Fall back to the plain message endpoint when the direct send fails
                    FishTokApiClient.apiService.sendMessage(
                        mapOf(
                            "from_user_id" to fromUser.id,
                            "from_username" to fromUser.username,
                            "to_user_id" to toUserId,
                            "to_username" to toUsername,
                            "message" to text,
                            "listing_id" to (listingId ?: 0),
                            "listing_title" to (listingTitle ?: "")
                        )
                    ).isSuccessful
                // Once the server has it, the server's copy replaces the local one, so a refresh
                // does not show the message twice
                if (sent) {
                    messageDao.deleteMessageById(localId)
                    // The refresh loads the server's copy that now replaces the deleted local row.
                    refreshMessages()
                }
            } catch (e: Exception) {
                Log.d(TAG, "Server message sync: ${e.message}")
            }
        }
    }

    private suspend fun toggleFollowOnIo(video: VideoPost) {
        // With no server answer (offline or failed call) toggleFollowUser flips the local state.
        val fromServer = try {
            // A reply without a body also gives null here, so it flips the local state the same
            // way as a failed call.
            FishTokApiClient.apiService.toggleFollow(video.userId).body()?.isFollowing
        } catch (e: Exception) {
            null
        }
        toggleFollowUser(video.username, fromServer)
    }

    /**
     * Any thrown error, including the signed-out check, comes back as a failure Result through
     * runCatching.
     */
    private suspend fun loadOwnFollowUsers(showFollowers: Boolean): Result<List<UserProfile>> = runCatching {
        val user = _currentUser.value ?: error("Please sign in again.")
        val resp = if (showFollowers) {
            FishTokApiClient.apiService.getFollowers(user.id)
        } else {
            FishTokApiClient.apiService.getFollowing(user.id)
        }
        val body = resp.body()
        // A successful HTTP status is not enough: the body must be present and carry no error
        // text.
        check(resp.isSuccessful && body != null && body.error.isNullOrBlank()) { body?.error ?: "Unable to load this list." }
        body.users.orEmpty().map { it.toDomain() }
    }

    /**
     * The cached row is deleted only after the server confirms, so a failed delete leaves the
     * video visible.
     */
    private suspend fun deleteVideoOnServer(videoId: Int): Result<Unit> = runCatching {
        val resp = FishTokApiClient.apiService.deleteVideo(videoId)
        check(resp.isSuccessful && resp.body()?.confirmed() == true) { resp.body()?.error ?: "Unable to delete this video." }
        videoDao.deleteVideoById(videoId)
    }

    private suspend fun startLiveStreamOnServer(title: String, location: String, targetFish: String): Result<Int> = runCatching {
        val resp = FishTokApiClient.apiService.startLiveStream(
            mapOf("title" to title, "location" to location, "fish_type" to targetFish)
        )
        val body = resp.body()
        val streamId = body?.streamId
        // Succeeds only when the server returns a stream id; the failure message prefers the
        // server's error text.
        check(resp.isSuccessful && streamId != null) { body?.error ?: "Unable to start the live stream." }
        streamId
    }

    private suspend fun endLiveStreamOnServer(streamId: Int, viewersPeak: Int) {
        // Best-effort like endCall: the stream is over for this device whatever the server answers.
        try {
            // Sends the peak viewer count with the stream id; any error is ignored.
            FishTokApiClient.apiService.endLiveStream(mapOf("stream_id" to streamId, "viewers_peak" to viewersPeak))
        } catch (e: Exception) {
        }
    }

    private suspend fun getLiveKitTokenOnServer(streamId: Int): Result<LiveKitTokenResponse> = runCatching {
        // The token request is refused unless the reply carries both a URL and a token.
        val resp = FishTokApiClient.apiService.getLiveKitToken(streamId)
        val body = resp.body()
        // A refused reply carries the server's reason in its error body.
        val refusal = resp.errorBody()?.string()?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
        // The message prefers the body's error, then the error field parsed from the error body,
        // then a fixed text; on success the error body is null, so refusal stays null.
        check(resp.isSuccessful && body != null && !body.url.isNullOrBlank() && !body.token.isNullOrBlank()) {
            body?.error ?: refusal?.takeIf { it.isNotBlank() } ?: "Unable to authorise FishTok Live."
        }
        body
    }

    private suspend fun getActiveCallsOnServer(): List<CallSession> = try {
        // A missing body or list gives an empty list, the same as an exception.
        FishTokApiClient.apiService.getActiveCalls().body()?.calls.orEmpty()
    } catch (e: Exception) {
        emptyList()
    }

    // An empty status (failed call) makes the caller poll again.
    private suspend fun getCallStatusOnServer(callId: String): String = try {
        // A missing body or status also gives the empty string.
        FishTokApiClient.apiService.getCallStatus(callId).body()?.status.orEmpty()
    } catch (e: Exception) {
        ""
    }
}

/**
 * The login reply's own token is used because null is passed as serverToken; a missing or blank
 * token makes persistUserSession throw, and runCatching returns that as a failure.
 */
private suspend fun performLogin(identifier: String, pass: String, repository: FishTokRepository): Result<UserProfile> = runCatching {
    val user = FishTokApiClient.loginDirect(identifier.trim(), pass)
    repository.persistUserSession(user, null)
    user
}

private suspend fun performRegister(username: String, email: String, pass: String, repository: FishTokRepository): Result<UserProfile> = runCatching {
    // The trimmed username is passed a second time as the fourth argument; the password is passed
    // as entered, without trimming.
    val user = FishTokApiClient.registerDirect(username.trim(), email.trim(), pass, username.trim())
    repository.persistUserSession(user, null)
    user
}

// Falls back to the cached top anglers when the server cannot be reached.
private suspend fun loadUserProfile(username: String, repository: FishTokRepository): UserProfile? {
    // Only a leading @ is removed; the case is kept for the request, and the fallback match below
    // ignores case.
    val name = username.trim().removePrefix("@")
    val remote = try {
        FishTokApiClient.apiService.getUserProfile("profile", name).body()?.user?.toDomain()
    } catch (e: Exception) {
        null
    }
    // The cache is used both when the request fails and when the server returns no user.
    return remote ?: repository.topAnglers.value.firstOrNull { it.username.equals(name, ignoreCase = true) }
}
