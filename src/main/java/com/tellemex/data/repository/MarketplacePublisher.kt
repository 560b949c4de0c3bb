package com.tellemex.data.repository

import android.content.Context
import android.net.Uri
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.ListingDraft
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Publishes a marketplace listing: the draft's picked photos are uploaded first, then the listing
 * is created on the server with their addresses.
 */
class MarketplacePublisher(private val context: Context) {
    class PublishedListing(val id: Int, val image: String)

    suspend fun publish(draft: ListingDraft, userId: Int): PublishedListing {
        val photos = draft.photoUris.map { uploadImage(Uri.parse(it), "listing") }
        // Without picked photos the draft's image link, if any, is the listing's image.
        val images = photos.ifEmpty { listOf(draft.imageUrl).filter { it.isNotBlank() } }
        val response = FishTokApiClient.apiService.publishListing(
            mapOf(
                "user_id" to userId,
                "title" to draft.title,
                "price" to draft.price,
                "category" to draft.category,
                "location" to draft.location,
                "description" to draft.description,
                "images" to images,
                "buy_now_url" to draft.buyNowUrl
            )
        )
        val body = response.body()
        val id = body?.id
        check(response.isSuccessful && id != null) { body?.error ?: "Your listing could not be published." }
        return PublishedListing(id, body.image ?: images.firstOrNull().orEmpty())
    }

    // Blocking: profile updates call it outside a coroutine, always on an IO thread.
    fun uploadImage(uri: Uri, kind: String): String {
        val resolver = context.contentResolver
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Unable to read the selected photo.")
        val mimeType = resolver.getType(uri) ?: "image/jpeg"
        val part = MultipartBody.Part.createFormData(
            "image", uri.lastPathSegment ?: kind, bytes.toRequestBody(mimeType.toMediaTypeOrNull())
        )
        val response = FishTokApiClient.apiService.uploadImage(part, kind).execute()
        val url = response.body()?.url
        check(response.isSuccessful && !url.isNullOrBlank()) { response.body()?.error ?: "Photo upload failed." }
        return url
    }
}
