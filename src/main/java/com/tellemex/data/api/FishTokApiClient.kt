/*
 * Holds one shared HTTP stack for the backend. An OkHttp client attaches the bearer token only for
 * the API origin, lengthens timeouts for video uploads and sets common headers; beside it sit a
 * Moshi instance and a lazily built Retrofit service. useSettings must run before apiService is
 * first touched, since Retrofit reads BASE_URL only then. The *Direct helpers run on the IO
 * dispatcher, call the Retrofit service or the raw GET/POST helpers, and turn most failures into
 * empty lists, false or a fixed exception message.
 */
package com.tellemex.data.api

import android.content.Context
import android.util.Log
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Shared OkHttp client, Moshi instance and Retrofit service for the FishTok API.
 */
object FishTokApiClient {
    private const val TAG = "FishTokApiClient"
    
    /**
     * Both are plain vars read at use time by the auth interceptor and the raw helpers; ROOT_URL
     * prefixes relative paths passed to executeRawGet and executeRawPost.
     */
    var BASE_URL = "https://app.example/api/"
    var ROOT_URL = "https://app.example/"

    // The API address setting ("api_base_url", e.g. http://127.0.0.1:8080/api/); call before apiService is first used.
    fun useSettings(context: Context) {
        // Returns early when the key is absent, keeping the defaults. ROOT_URL drops a trailing
        // api/, e.g. a base ending in host:8080/api/ gives host:8080/; a base not ending in api/
        // is used unchanged for both.
        val base = context.getSharedPreferences("fishtok_settings", Context.MODE_PRIVATE).getString("api_base_url", null) ?: return
        BASE_URL = base
        ROOT_URL = base.removeSuffix("api/")
    }

    // Bearer token sent with requests to the API host
    var authToken: String? = null

    /**
     * Level NONE keeps the logging interceptor in the chain but logs nothing, headers and bodies
     * included.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
    }

    // Adds the bearer token only for requests to the API base's scheme, host and port (by default HTTPS, the API host, port 443)
    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        val requestBuilder = original.newBuilder()
        // The exact scheme, host and port are all required, so absolute URLs to any other host,
        // subdomain or port never carry the token.
        val api = BASE_URL.toHttpUrl()
        // HttpUrl fills in the scheme's default port, so a request written without a port still
        // matches an API base on 443, while the same host on 8443 gets no token. authToken is read
        // per request, so setting it affects the next call.
        val token = if (original.url.scheme == api.scheme && original.url.host == api.host && original.url.port == api.port) authToken else null
        if (token != null) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        // header() replaces any value already set, so these two override the same headers supplied
        // by callers such as executeRawGet.
        requestBuilder.header("Accept", "application/json, text/plain, */*")
        requestBuilder.header("User-Agent", "FishTok-Android/2.0 (Linux; Android 14; Mobile)")
        val request = requestBuilder.build()
        chain.proceed(request)
    }

    /**
     * Application interceptors run in the order added: auth headers first, then the upload timeout
     * check, then logging. Redirects are not followed, so a 3xx response reaches the caller as is.
     * The 15-second timeouts apply to every call except uploads.
     */
    val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(Interceptor { chain ->
            val req = chain.request()
            val path = req.url.encodedPath
            val action = req.url.queryParameter("action")
            // Only a request whose encoded path is exactly /api/videos.php with action=upload gets
            // 10-minute read and write timeouts for this call; every other request keeps the
            // 15-second defaults.
            val c = if (path == "/api/videos.php" && action == "upload") {
                chain
                    .withReadTimeout(10, TimeUnit.MINUTES)
                    .withWriteTimeout(10, TimeUnit.MINUTES)
            } else {
                chain
            }
            c.proceed(req)
        })
        .addInterceptor(loggingInterceptor)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * addLast lets any adapters registered earlier take precedence over the reflection-based
     * Kotlin adapter factory.
     */
    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * Built on first access with the BASE_URL current at that moment; later changes to BASE_URL do
     * not rebuild it.
     */
    val apiService: FishTokApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(FishTokApiService::class.java)
    }

    /**
     * Paths not starting with http are joined to ROOT_URL, e.g. /videos.php?x=1 becomes ROOT_URL
     * plus videos.php?x=1. The body is returned whatever the HTTP status; a missing body or any
     * exception yields [] so list parsers get an empty array. The blocking execute() runs on
     * Dispatchers.IO.
     */
    suspend fun executeRawGet(url: String): String = withContext(Dispatchers.IO) {
        val requestUrl = if (url.startsWith("http")) url else (ROOT_URL + url.removePrefix("/"))
        val requestBuilder = Request.Builder()
            .url(requestUrl)
            .header("Accept", "application/json, text/plain, */*")
            .header("User-Agent", "FishTok-Android/2.0 (Linux; Android 14; Mobile)")
        
        try {
            okHttpClient.newCall(requestBuilder.build()).execute().use { response ->
                response.body?.string() ?: "[]"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Direct Raw GET failed for $requestUrl: ${e.message}")
            "[]"
        }
    }

    /**
     * Uses the same URL rule as executeRawGet. formParams wins when both bodies are given; with
     * neither, an empty application/json body is posted. Failures and a missing body yield {}.
     */
    suspend fun executeRawPost(url: String, jsonBody: String? = null, formParams: Map<String, String>? = null): String = withContext(Dispatchers.IO) {
        val requestUrl = if (url.startsWith("http")) url else (ROOT_URL + url.removePrefix("/"))
        val requestBuilder = Request.Builder()
            .url(requestUrl)
            .header("Accept", "application/json, text/plain, */*")
            .header("User-Agent", "FishTok-Android/2.0 (Linux; Android 14; Mobile)")
        
        val body = when {
            formParams != null -> {
                val builder = FormBody.Builder()
                for ((key, value) in formParams) {
                    builder.add(key, value)
                }
                builder.build()
            }
            jsonBody != null -> {
                jsonBody.toRequestBody("application/json".toMediaType())
            }
            else -> "".toRequestBody("application/json".toMediaType())
        }
        
        try {
            requestBuilder.post(body)
            okHttpClient.newCall(requestBuilder.build()).execute().use { response ->
                response.body?.string() ?: "{}"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Direct Raw POST failed for $requestUrl: ${e.message}")
            "{}"
        }
    }

    suspend fun fetchVideosDirect(): List<VideoPost> =
        withContext(Dispatchers.IO) {
            try {
                // The Retrofit result is used if it maps to at least one valid post. A null body,
                // or a list where every item fails toVideoPostOrNull, falls back to a raw GET of
                // up to 40 videos parsed with this adapter. Any exception, a parse failure
                // included, returns an empty list.
                val adapter = moshi.adapter<List<VideoDto>>(
                    Types.newParameterizedType(List::class.java, VideoDto::class.java)
                )
                apiService.getVideosDirect().body()?.mapNotNull { it.toVideoPostOrNull() }
                    ?.takeIf { it.isNotEmpty() }
                    ?: run {
                        val json = executeRawGet("${BASE_URL}videos.php?action=list&limit=40")
                        adapter.fromJson(json)?.mapNotNull { it.toVideoPostOrNull() } ?: emptyList()
                    }
            } catch (_: Exception) {
                emptyList()
            }
        }

    suspend fun fetchUsersDirect(): List<UserProfile> =
        withContext(Dispatchers.IO) {
            try {
                val adapter = moshi.adapter<List<UserProfile>>(
                    Types.newParameterizedType(List::class.java, UserProfile::class.java)
                )
                // The raw list of up to 60 users decides the source. If any entry is marked
                // fishtok_scrape, the Retrofit user list is preferred and the scraped entries are
                // used only when that list is empty; otherwise the raw list is returned, or an
                // empty list if it parsed to null.
                val json = executeRawGet("${BASE_URL}users.php?action=list&limit=60")
                val list = adapter.fromJson(json)
                val scrapperUsers = list?.filter { it.source == "fishtok_scrape" } ?: emptyList()
                if (scrapperUsers.isNotEmpty()) {
                    apiService.getAllUsers().ifEmpty { scrapperUsers }
                } else {
                    list ?: emptyList()
                }
            } catch (_: Exception) {
                // Any exception above falls back to the Retrofit list; an exception from this call
                // is not caught here and reaches the caller.
                apiService.getAllUsers()
            }
        }

    suspend fun fetchMarketplaceDirect(): List<MarketplaceListing> =
        withContext(Dispatchers.IO) {
            try {
                // Any failure, network or parsing, gives an empty list, so callers see the same
                // result as an empty marketplace.
                apiService.fetchMarketplace()
            } catch (_: Exception) {
                emptyList()
            }
        }

    suspend fun loginDirect(usernameOrEmail: String, pass: String): UserProfile =
        withContext(Dispatchers.IO) {
            // Every failure, including a non-2xx status, an empty body and a network error, is
            // rethrown as the same Invalid credentials exception, because the catch below also
            // catches the exceptions thrown inside this try.
            try {
                val jsonRequest = mapOf("username" to usernameOrEmail, "password" to pass)
                val response = apiService.login(jsonRequest)
                if (response.isSuccessful) {
                    response.body() ?: throw Exception("Empty response")
                } else {
                    throw Exception("Auth failed")
                }
            } catch (_: Exception) {
                throw Exception("Invalid credentials")
            }
        }

    suspend fun registerDirect(username: String, email: String, pass: String, displayName: String): UserProfile =
        withContext(Dispatchers.IO) {
            // As with login, every failure surfaces as Account registration failed; display_name
            // is sent alongside the account fields.
            try {
                val jsonRequest = mapOf(
                    "username" to username,
                    "email" to email,
                    "password" to pass,
                    "display_name" to displayName
                )
                val response = apiService.register(jsonRequest)
                if (response.isSuccessful) {
                    response.body() ?: throw Exception("Empty response")
                } else {
                    throw Exception("Registration failed")
                }
            } catch (_: Exception) {
                throw Exception("Account registration failed")
            }
        }

    suspend fun fetchMessagesDirect(userId: Int? = null): List<DirectMessage> =
        withContext(Dispatchers.IO) {
            try {
                // Failures give an empty list, the same result as having no messages.
                apiService.fetchMessages(userId)
            } catch (_: Exception) {
                emptyList()
            }
        }

    suspend fun sendMessageDirect(fromUserId: Int, toUserId: Int, text: String, listingId: Int? = null, listingTitle: String? = null): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // listing_id and listing_title are added only when given, so plain messages omit
                // those keys. Returns the HTTP success flag; exceptions give false.
                val req = mutableMapOf<String, Any>(
                    "from_user_id" to fromUserId,
                    "to_user_id" to toUserId,
                    "message" to text
                )
                if (listingId != null) req["listing_id"] = listingId
                if (listingTitle != null) req["listing_title"] = listingTitle

                val response = apiService.sendDirectMessage(req)
                response.isSuccessful
            } catch (_: Exception) {
                false
            }
        }

    suspend fun fetchCommentsDirect(videoId: Int): List<VideoComment> =
        withContext(Dispatchers.IO) {
            try {
                apiService.fetchComments(videoId)
            } catch (_: Exception) {
                emptyList()
            }
        }

    suspend fun postCommentDirect(videoId: Int, userId: Int, username: String, comment: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val req = mapOf(
                    "video_id" to videoId,
                    "user_id" to userId,
                    "username" to username,
                    "comment" to comment
                )
                val response = apiService.postComment(req)
                // Needs both a 2xx status and a body whose success field equals true; a missing
                // body counts as failure.
                response.isSuccessful && response.body()?.success == true
            } catch (_: Exception) {
                false
            }
        }

    suspend fun likeVideoDirect(videoId: Int, userId: Int? = null): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // user_id is included only when known, otherwise only video_id is sent; the result
                // is the HTTP success flag alone.
                val req = if (userId != null) mapOf("user_id" to userId, "video_id" to videoId) else mapOf("video_id" to videoId)
                apiService.likeVideo(req).isSuccessful
            } catch (_: Exception) {
                false
            }
        }

    suspend fun fetchLakesDirect(): List<LakeSpot> =
        withContext(Dispatchers.IO) {
            try {
                // Failures give an empty list.
                apiService.fetchLakes()
            } catch (_: Exception) {
                emptyList()
            }
        }
}
