package com.tellemex.data.repository

import android.content.Context
import android.net.Uri
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.CommentDao
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class FishTokRepository(private val context: Context) {
    private val dao = FishTokDatabase.getInstance(context).videoPostDao()
    private val commentDao: CommentDao = FishTokDatabase.getInstance(context).commentDao()
    private val _currentUser = MutableStateFlow<UserProfile?>(null)
    fun getCommentsForVideo(videoId: Int): Flow<List<VideoComment>> = commentDao.getCommentsForVideo(videoId)

    suspend fun refreshCommentsForVideo(videoId: Int): Unit = withContext(Dispatchers.IO) {
        // Does nothing if the post is missing or has no remote id.
        dao.getPost(videoId)?.remoteVideoId?.let { remoteVideoId ->
            val comments = FishTokApiClient.apiService.getComments(remoteVideoId)
            commentDao.insertComments(comments)
        }
    }

    suspend fun addComment(videoId: Int, text: String, user: UserProfile) = withContext(Dispatchers.IO) {
        // The sum is truncated to 32 bits before `abs`, so the id depends on the low bits of the
        // clock.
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
        val currentPosts = dao.getAll()
        // Every post is written back, but only the matching post's comment count changes.
        val updatedPosts = currentPosts.map { if (it.id == videoId) it.copy(comments = it.comments + 1) else it }
        dao.insertPosts(updatedPosts)
        // Remote failures are ignored, so the local comment and count stay in place.
        try { FishTokApiClient.apiService.addComment(videoId, comment) } catch (_: Exception) { }
        try { refreshCommentsForVideo(videoId) } catch (_: Exception) { }
    }

    suspend fun uploadVideo(title: String, description: String, fishType: String, location: String, tags: List<String>, user: UserProfile, videoUri: Uri, customThumbnail: String? = null, customVideoUrl: String? = null): Result<VideoPost> = withContext(Dispatchers.IO) {
        val authToken = FishTokApiClient.authToken
        // The cached current user must be the uploader, not just any signed-in session.
        if (authToken.isNullOrBlank() || _currentUser.value?.id != user.id) {
            return@withContext Result.failure(IllegalStateException("Please sign in again."))
        }

        val tempFile = File.createTempFile("fishtok_upload_", ".video", context.cacheDir)
        try {
            context.contentResolver.openInputStream(videoUri).use { input ->
                checkNotNull(input) { "Unable to read the selected video." }
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var totalBytes = 0L
                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead < 0) break
                        totalBytes += bytesRead
                        // Checked before the write, so the copy stops as soon as the running total
                        // passes the limit; the catch below then deletes the partial file.
                        require(totalBytes <= MAX_VIDEO_UPLOAD_BYTES) { "Video must be 100 MB or smaller." }
                        output.write(buffer, 0, bytesRead)
                    }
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
            val mimeType = context.contentResolver.getType(videoUri) ?: "video/mp4"
            val videoPart = MultipartBody.Part.createFormData(
                "video", tempFile.name, tempFile.asRequestBody(mimeType.toMediaTypeOrNull())
            )
            val response = FishTokApiClient.apiService.uploadVideoFile(video = videoPart)
            val body = response.body()
            // Success needs both a successful response and a non-blank videoUrl, which is why the
            // `!!` below cannot throw.
            check(response.isSuccessful && !body?.videoUrl.isNullOrBlank()) { body?.error ?: "Video upload failed." }
            body!!.videoUrl!!
        } catch (error: Exception) {
            tempFile.delete()
            return@withContext Result.failure(error)
        }
        // Every path out of the upload step deletes the temp file exactly once.
        tempFile.delete()

        // Keeps only the last five digits of the clock, giving 0 to 99999; for example
        // 1700000078901 % 100000 = 78901.
        val timestamp = (System.currentTimeMillis() % 100000).toInt()
        // A null or blank thumbnail becomes an empty string.
        val thumbnailUrl = customThumbnail?.takeIf { it.isNotBlank() }.orEmpty()
        // A non-blank custom URL replaces the uploaded file's URL, but the file has still been
        // uploaded.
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
            // The token is checked again because the upload request may have taken long enough for
            // the sign-in to change.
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
            check(response.isSuccessful && confirmation != null && confirmation.confirmed()) {
                confirmation?.error ?: "Video could not be published."
            }
        } catch (error: Exception) {
            return@withContext Result.failure(error)
        }

        // Publishing is already confirmed here, so a refresh failure still returns success.
        try { refreshVideos() } catch (_: Exception) { }
        Result.success(newPost)
    }

    private companion object {
        /**
         * 100 MiB, which is 104,857,600 bytes.
         */
        private const val MAX_VIDEO_UPLOAD_BYTES = 100L * 1024 * 1024
    }
}
