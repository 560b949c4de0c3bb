package com.tellemex.data.api

import com.squareup.moshi.Json
import com.tellemex.data.model.CallSession
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.LiveStream
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost

data class VideoDto(
    val id: Int? = null,
    @Json(name = "user_id") val userId: Int? = null,
    val username: String? = null,
    val userAvatar: String? = null,
    val userVerified: Boolean? = null,
    val title: String? = null,
    val description: String? = null,
    val fishType: String? = null,
    val location: String? = null,
    val tags: List<String>? = null,
    @Json(name = "video_url") val videoUrl: String? = null,
    val thumbnail: String? = null,
    val views: Int? = null,
    val likes: Int? = null,
    val comments: Int? = null,
    val isSticky: Boolean? = null,
    val stickyOrder: Int? = null,
    val createdAt: String? = null
) {
    fun toDomain(): VideoPost = VideoPost(
        id = id ?: 0,
        remoteVideoId = id,
        userId = userId ?: 0,
        username = username.orEmpty(),
        userAvatar = FishTokUrlHelper.resolveUrl(userAvatar.orEmpty()),
        userVerified = userVerified ?: false,
        title = title.orEmpty(),
        description = description.orEmpty(),
        fishType = fishType.orEmpty(),
        location = location.orEmpty(),
        tags = tags.orEmpty(),
        videoUrl = FishTokUrlHelper.resolveUrl(videoUrl.orEmpty()),
        thumbnailUrl = FishTokUrlHelper.resolveUrl(thumbnail.orEmpty()),
        views = views ?: 0,
        likes = likes ?: 0,
        comments = comments ?: 0,
        isSticky = isSticky ?: false,
        stickyOrder = stickyOrder ?: 0,
        timestamp = createdAt.orEmpty(),
        createdAt = createdAt.orEmpty()
    )

    // Null for an entry without an id or a video address, or one whose addresses cannot be resolved.
    fun toVideoPostOrNull(): VideoPost? =
        if (id == null || videoUrl.isNullOrBlank()) null else runCatching { toDomain() }.getOrNull()
}

data class UserDto(
    val id: Int? = null,
    val username: String? = null,
    @Json(name = "display_name") val displayName: String? = null,
    val email: String? = null,
    val avatar: String? = null,
    @Json(name = "cover_image") val coverImage: String? = null,
    val bio: String? = null,
    val followers: Int? = null,
    val following: Int? = null,
    val verified: Boolean? = null,
    val role: String? = null
) {
    fun toDomain(): UserProfile = UserProfile(
        id = id ?: 0,
        username = username.orEmpty(),
        displayName = displayName.orEmpty(),
        email = email.orEmpty(),
        avatar = FishTokUrlHelper.resolveUrl(avatar.orEmpty()),
        coverImage = FishTokUrlHelper.resolveUrl(coverImage.orEmpty()),
        bio = bio.orEmpty(),
        followers = followers ?: 0,
        following = following ?: 0,
        verified = verified ?: false,
        role = role ?: "angler"
    )
}

data class LikeVideoRequest(@Json(name = "video_id") val videoId: Int, val liked: Boolean)

data class SaveVideoRequest(@Json(name = "video_id") val videoId: Int, val saved: Boolean)

data class CallInitiateRequest(@Json(name = "to_username") val toUsername: String, @Json(name = "is_video") val isVideo: Int)

data class VideoIdsResponse(val videoIds: List<Int>? = null)

data class FollowingResponse(val following: List<UserDto>? = null)

data class FollowResponse(val isFollowing: Boolean? = null, val error: String? = null)

data class UsersResponse(val users: List<UserDto>? = null, val error: String? = null)

data class UserListResponse(val list: List<UserProfile>? = null)

data class UserResponse(
    val success: Any? = null,
    val status: String? = null,
    val message: String? = null,
    val error: String? = null,
    val user: UserDto? = null
) {
    fun isSuccessful(): Boolean = GenericApiResponse(success, status, message, error = error).confirmed()
}

data class UploadResponse(val videoUrl: String? = null, val error: String? = null)

data class ImageUploadResponse(val url: String? = null, val error: String? = null)

data class ListingPublishResponse(val id: Int? = null, val image: String? = null, val error: String? = null)

data class ListingsResponse(val list: List<MarketplaceListing> = emptyList())

data class LiveStreamsResponse(val streams: List<LiveStream>? = null)

data class LiveStreamStartResponse(val streamId: Int? = null, val error: String? = null)

data class LiveKitTokenResponse(val url: String? = null, val token: String? = null, val error: String? = null)

data class CallResponse(
    val session: CallSession? = null,
    @Json(name = "call_id") val callId: String? = null,
    val status: String? = null,
    val roomUrl: String? = null,
    val error: String? = null
)

data class ActiveCallsResponse(val calls: List<CallSession> = emptyList())

data class InboxResponse(val messages: List<DirectMessage>? = null)

data class ServerNotificationDto(
    val id: Int = 0,
    val title: String = "",
    val message: String = "",
    val type: String = "",
    val relatedId: String? = null,
    val timestamp: String = "",
    val isRead: Boolean = false
)

data class NotificationsResponse(val notifications: List<ServerNotificationDto> = emptyList())
