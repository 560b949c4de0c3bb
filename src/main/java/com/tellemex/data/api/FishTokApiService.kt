package com.tellemex.data.api

import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.ServerConfig
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

@JvmSuppressWildcards
interface FishTokApiService {
    // --- Auth & users ---
    @POST("auth.php?action=login")
    suspend fun login(@Body body: Map<String, String>): Response<UserProfile>

    @POST("auth.php?action=register")
    suspend fun register(@Body body: Map<String, String>): Response<UserProfile>

    @GET("users.php")
    suspend fun getUserProfile(@Query("action") action: String, @Query("username") username: String): Response<UserResponse>

    @PUT("users.php?action=update-profile")
    suspend fun updateProfilePut(@Body body: Map<String, Any>): Response<UserResponse>

    @POST("users.php?action=update-profile")
    suspend fun updateProfile(@Body body: Map<String, Any>): Response<UserResponse>

    @GET("users.php")
    suspend fun getTopCreators(@Query("action") action: String, @Query("limit") limit: Int): Response<UserListResponse>

    @GET("users.php")
    suspend fun getAllUsers(@Query("action") action: String, @Query("limit") limit: Int): Response<UserListResponse>

    @GET("users.php?action=all")
    suspend fun getAllUsers(): List<UserProfile>

    // action is "block" or "unblock"; body holds user_id
    @POST("users.php")
    suspend fun changeUserBlock(@Query("action") action: String, @Body body: Map<String, Any>): Response<GenericApiResponse>

    @GET("follow.php?action=following")
    suspend fun getFollowingUsers(): Response<FollowingResponse>

    @GET("follow.php?action=followers")
    suspend fun getFollowers(@Query("user_id") userId: Int): Response<UsersResponse>

    @GET("follow.php?action=following-of")
    suspend fun getFollowing(@Query("user_id") userId: Int): Response<UsersResponse>

    @POST("follow.php?action=toggle")
    suspend fun toggleFollow(@Query("user_id") userId: Int): Response<FollowResponse>

    @POST("presence.php?action=heartbeat")
    suspend fun sendPresenceHeartbeat(): Response<GenericApiResponse>

    @GET("presence.php?action=online")
    suspend fun getOnlineUsers(): Response<UsersResponse>

    @GET("config.php?action=server")
    suspend fun getServerConfig(): Response<ServerConfig>

    @GET("config.php?action=env")
    suspend fun getEnvConfig(): Response<Map<String, Any>>

    // --- Videos ---
    @GET("videos.php")
    suspend fun getVideos(@Query("action") action: String, @Query("limit") limit: Int): Response<VideosResponse>

    @GET("videos.php?action=user")
    suspend fun getUserVideos(
        @Query("user_id") userId: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<VideosResponse>

    @GET("videos.php?action=feed")
    suspend fun getVideosDirect(): Response<List<VideoDto>>

    @POST("videos.php?action=like")
    suspend fun likeVideo(@Body body: LikeVideoRequest): Response<GenericApiResponse>

    // video_id and optionally user_id; toggles the like
    @POST("videos.php?action=like")
    suspend fun likeVideo(@Body body: Map<String, Int>): Response<GenericApiResponse>

    @POST("videos.php?action=save")
    suspend fun saveVideo(@Body body: SaveVideoRequest): Response<GenericApiResponse>

    @GET("videos.php?action=saved-ids")
    suspend fun getSavedVideoIds(): Response<VideoIdsResponse>

    @GET("videos.php?action=liked-ids")
    suspend fun getLikedVideoIds(): Response<VideoIdsResponse>

    // The client's timeout interceptor gives this path and action the long upload timeouts.
    @Multipart
    @POST("videos.php?action=upload")
    suspend fun uploadVideoFile(@Part video: MultipartBody.Part): Response<UploadResponse>

    @POST("videos.php?action=create")
    suspend fun createVideo(@Body body: Map<String, Any>): Response<GenericApiResponse>

    @POST("videos.php?action=delete")
    suspend fun deleteVideo(@Query("video_id") videoId: Int): Response<GenericApiResponse>

    // --- Comments ---
    @GET("comments.php?action=list")
    suspend fun getComments(@Query("video_id") videoId: Int): List<VideoComment>

    @GET("comments.php?action=list")
    suspend fun fetchComments(@Query("video_id") videoId: Int): List<VideoComment>

    @POST("comments.php?action=add")
    suspend fun addComment(@Query("video_id") videoId: Int, @Body comment: VideoComment): Response<GenericApiResponse>

    // video_id, user_id, username, comment
    @POST("comments.php?action=add")
    suspend fun postComment(@Body body: Map<String, Any>): Response<GenericApiResponse>

    // --- Live streams ---
    @GET("live.php?action=list")
    suspend fun getLiveStreams(): Response<LiveStreamsResponse>

    // title, location, fish_type
    @POST("live.php?action=start")
    suspend fun startLiveStream(@Body body: Map<String, Any>): Response<LiveStreamStartResponse>

    // stream_id, viewers_peak
    @POST("live.php?action=end")
    suspend fun endLiveStream(@Body body: Map<String, Any>): Response<GenericApiResponse>

    @GET("live.php?action=token")
    suspend fun getLiveKitToken(@Query("stream_id") streamId: Int): Response<LiveKitTokenResponse>

    // --- Calls ---
    @POST("calls.php?action=initiate")
    suspend fun initiateCall(@Body body: CallInitiateRequest): Response<CallResponse>

    // call_id
    @POST("calls.php?action=answer")
    suspend fun answerCall(@Body body: Map<String, String>): Response<CallResponse>

    // call_id; a callee ending a ringing call declines it
    @POST("calls.php?action=end")
    suspend fun endCall(@Body body: Map<String, String>): Response<CallResponse>

    @GET("calls.php?action=active")
    suspend fun getActiveCalls(): Response<ActiveCallsResponse>

    @GET("calls.php?action=status")
    suspend fun getCallStatus(@Query("call_id") callId: String): Response<CallResponse>

    // --- Marketplace ---
    @GET("marketplace.php")
    suspend fun getMarketplaceListings(@Query("action") action: String = "get-listings"): Response<ListingsResponse>

    @GET("marketplace.php?action=products")
    suspend fun getProducts(): Response<ListingsResponse>

    @GET("marketplace.php?action=all")
    suspend fun fetchMarketplace(): List<MarketplaceListing>

    // title, price, category, location, description, images (list of URLs), buy_now_url
    @POST("marketplace.php?action=create")
    suspend fun publishListing(@Body body: Map<String, Any>): Response<ListingPublishResponse>

    // kind: "listing", "avatar" or "cover"; blocking, for callers outside coroutines
    @Multipart
    @POST("uploads.php?action=image")
    fun uploadImage(@Part image: MultipartBody.Part, @Query("kind") kind: String): Call<ImageUploadResponse>

    // --- Messages ---
    @GET("messages.php")
    suspend fun getInbox(@Query("action") action: String): Response<InboxResponse>

    @GET("messages.php?action=list")
    suspend fun fetchMessages(@Query("user_id") userId: Int?): List<DirectMessage>

    // from_user_id, to_user_id, message, optional listing_id / listing_title
    @POST("messages.php?action=send")
    suspend fun sendDirectMessage(@Body body: Map<String, Any>): Response<GenericApiResponse>

    @POST("messages.php?action=send")
    suspend fun sendMessage(@Body body: Map<String, Any>): Response<GenericApiResponse>

    // --- Notifications ---
    @GET("notifications.php?action=list")
    suspend fun getServerNotifications(): Response<NotificationsResponse>

    @POST("notifications.php?action=mark-read")
    suspend fun markServerNotificationsRead(): Response<GenericApiResponse>

    @POST("notifications.php?action=delete")
    suspend fun deleteServerNotification(@Query("id") serverId: Int): Response<GenericApiResponse>

    @POST("notifications.php?action=clear")
    suspend fun clearServerNotifications(): Response<GenericApiResponse>

    // --- Lakes & markets ---
    @GET("lakes.php?action=list")
    suspend fun fetchLakes(): List<LakeSpot>

    @GET("lakes.php?action=markets")
    suspend fun fetchMarkets(): List<FishMarket>
}
