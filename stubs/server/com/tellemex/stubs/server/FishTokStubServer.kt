// Stand-in for the FishTok app's HTTP API server (the *.php?action=… endpoints at FishTokApiClient.BASE_URL),
// which cannot be had here. Runs in-process on a loopback port; keeps accounts, videos, files, likes, saves,
// comments, follows, blocks, presence, messages, calls, live streams, notifications, listings, lakes and
// markets in memory, and computes every answer from what earlier requests stored. Speaks HTTPS, as the app's
// server does, with the self-signed certificate for 127.0.0.1 made at build time (scripts/android-build.sh),
// read from the key store the test JVM trusts (javax.net.ssl.trustStore, set in surefire's argLine).
package com.tellemex.stubs.server

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** [webOrigin] is the app's own web site, where call room pages live (the origin TrustedCallUrl accepts). */
class FishTokStubServer(port: Int = 0, private val webOrigin: String = "https://fishtok.org/") {
    private class User(
        val id: Int, val username: String, val email: String, var displayName: String, val salt: ByteArray, val hash: ByteArray,
        var avatar: String = "", var cover: String = "", var bio: String = "", val verified: Boolean = false, val role: String = "angler"
    )
    private class Video(
        val id: Int, val userId: Int, val title: String, val description: String, val fishType: String, val location: String,
        val tags: List<String>, val videoUrl: String, val thumbnail: String, val createdAt: String
    )
    private class Comment(val id: Int, val videoId: Int, val userId: Int, val text: String, val createdAt: String)
    private class Message(
        val id: Int, val fromId: Int, val toId: Int, val text: String, val listingId: Int?, val listingTitle: String?,
        val createdAt: String, var read: Boolean = false
    )
    private class Call(val id: String, val callerId: Int, val calleeId: Int, val isVideo: Boolean, var status: String, val startedMs: Long)
    private class Stream(
        val id: Int, val userId: Int, val title: String, val location: String, val fishType: String,
        var active: Boolean = true, val viewers: MutableSet<Int> = mutableSetOf(), var peak: Int = 0
    )
    private class Note(
        val id: Int, val userId: Int, val title: String, val message: String, val type: String, val relatedId: String,
        val createdAt: String, var read: Boolean = false
    )
    private class Listing(
        val id: Int, val userId: Int, val title: String, val price: Double, val category: String, val location: String,
        val description: String, val imageUrl: String, val buyNowUrl: String, val isPromoted: Boolean, val createdAt: String
    )
    private class Upload(val type: String, val bytes: ByteArray)
    private class Req(val p: Map<String, Any?>, val files: List<Upload>, val me: User?)
    private class Fail(val code: Int, message: String) : Exception(message)

    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Int>()
    private val videos = mutableListOf<Video>()
    private val likes = mutableSetOf<Pair<Int, Int>>() // user id to video id
    private val saves = mutableSetOf<Pair<Int, Int>>()
    private val comments = mutableListOf<Comment>()
    private val follows = mutableSetOf<Pair<Int, Int>>() // follower to followed
    private val blocks = mutableSetOf<Pair<Int, Int>>() // blocker to blocked
    private val lastSeen = mutableMapOf<Int, Long>()
    private val messages = mutableListOf<Message>()
    private val calls = mutableListOf<Call>()
    private val streams = mutableListOf<Stream>()
    private val notes = mutableListOf<Note>()
    private val listings = mutableListOf<Listing>()
    private val files = mutableMapOf<String, Upload>()
    private val lakes = mutableListOf<Map<String, Any>>()
    private val markets = mutableListOf<Map<String, Any>>()
    private var nextId = 1
    private val rng = SecureRandom()
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    // One dispatcher thread handles requests in turn; seed() and handle() share the lock.
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls())
        createContext("/") { ex -> handle(ex) }
    }

    private fun tls(): SSLContext {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, pass) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(managers, null, null) }
    }

    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}/api/"
    private val root get() = baseUrl.removeSuffix("api/")
    private val liveKitUrl get() = root.replaceFirst("http", "ws") + "livekit"

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** A few lakes, markets and anglers (with random passwords) for the start command. */
    @Synchronized
    fun seed() {
        listOf(
            Triple("essex_carp_club", "Essex Carp Club", "Specimen carp from the Essex pits, all catch & release."),
            Triple("tyne_sea_angler", "Tyne Sea Angler", "Cod and whiting off the North East piers."),
            Triple("wye_fly_fisher", "Wye Fly Fisher", "Wild brown trout and grayling on the fly.")
        ).forEach { (name, display, bio) -> addUser(name, "$name@anglers.example", display, hex(12)).bio = bio }
        fun lake(name: String, region: String, address: String, about: String, species: List<String>, ticket: String, lat: Double, lng: Double, rating: Double, amenities: List<String>) =
            lakes.add(mapOf("id" to nextId++, "name" to name, "region" to region, "address" to address, "description" to about, "fishSpecies" to species,
                "dayTicketPrice" to ticket, "latitude" to lat, "longitude" to lng, "rating" to rating, "amenities" to amenities, "imageUrl" to ""))
        lake("Willow Pool Fishery", "Essex", "Chelmsford, Essex", "Mature 6-acre carp lake with 30 swims.", listOf("Carp", "Tench", "Bream"), "£12", 51.73, 0.47, 4.6, listOf("Parking", "Toilets", "Tackle shop"))
        lake("Kingfisher Lakes", "Hampshire", "Ringwood, Hampshire", "Three mixed coarse lakes beside the Avon.", listOf("Carp", "Roach", "Perch", "Pike"), "£10", 50.85, -1.79, 4.4, listOf("Parking", "Café"))
        lake("Low Moor Reservoir", "Yorkshire", "Otley, West Yorkshire", "Stocked trout water, fly only.", listOf("Rainbow Trout", "Brown Trout"), "£25", 53.91, -1.69, 4.2, listOf("Boats", "Lodge"))
        fun market(name: String, region: String, address: String, about: String, specialty: String, hours: String, lat: Double, lng: Double, rating: Double) =
            markets.add(mapOf("id" to nextId++, "name" to name, "region" to region, "address" to address, "description" to about, "specialty" to specialty,
                "openingHours" to hours, "latitude" to lat, "longitude" to lng, "rating" to rating, "imageUrl" to ""))
        market("Harbourside Fish Market", "Devon", "The Quay, Brixham", "Day-boat catch landed each morning.", "Crab, plaice, bass", "Mon-Sat 06:00-13:00", 50.39, -3.51, 4.7)
        market("Riverside Fish Hall", "London", "East London", "Wholesale and retail fish hall.", "Whole fish and shellfish", "Tue-Sat 04:00-08:30", 51.50, -0.01, 4.5)
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (path.startsWith("/uploads/")) {
                val f = files[path.removePrefix("/uploads/")] ?: fail(404, "Not found")
                ex.responseHeaders.set("Content-Type", f.type)
                ex.sendResponseHeaders(200, if (f.bytes.isEmpty()) -1 else f.bytes.size.toLong())
                ex.responseBody.use { it.write(f.bytes) }
            } else {
                val r = parse(ex)
                send(ex, 200, route(path.removePrefix("/api/"), r.p["action"]?.toString().orEmpty(), r))
            }
        } catch (e: Fail) {
            send(ex, e.code, mapOf("success" to false, "error" to e.message))
        } catch (e: Exception) {
            send(ex, 500, mapOf("success" to false, "error" to (e.message ?: "Server error")))
        } finally {
            ex.close()
        }
    }

    private fun route(file: String, action: String, r: Req): Any? = when ("$file?$action") {
        "auth.php?register" -> {
            val name = r.s("username").removePrefix("@")
            val email = r.s("email")
            val pass = r.p["password"]?.toString().orEmpty()
            if (name.isBlank() || email.isBlank() || pass.isBlank()) fail(400, "Enter a username, an e-mail and a password.")
            if (users.any { it.username.equals(name, true) || it.email.equals(email, true) }) fail(409, "That username or e-mail is already registered.")
            session(addUser(name, email, r.s("display_name").ifBlank { name }, pass))
        }
        "auth.php?login" -> {
            val id = r.s("username")
            val u = users.firstOrNull { it.username.equals(id.removePrefix("@"), true) || it.email.equals(id, true) }
            if (u == null || !MessageDigest.isEqual(u.hash, hash(u.salt, r.p["password"]?.toString().orEmpty()))) fail(401, "Invalid credentials")
            session(u)
        }
        "users.php?me" -> mapOf("success" to true, "user" to userJson(need(r), self = true))
        "users.php?profile" -> mapOf("success" to true, "user" to userJson(userNamed(r.s("username"))))
        "users.php?update-profile" -> {
            val me = need(r)
            (r.p["display_name"] ?: r.p["displayName"])?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { me.displayName = it }
            r.p["bio"]?.let { me.bio = it.toString() }
            r.p["avatar"]?.let { me.avatar = it.toString() }
            r.p["cover_image"]?.let { me.cover = it.toString() }
            mapOf("success" to true, "user" to userJson(me, self = true))
        }
        "users.php?list" -> mapOf("success" to true, "list" to users.take(r.i("limit") ?: 50).map { userJson(it) })
        "users.php?top" -> mapOf("success" to true, "list" to users.sortedByDescending { u -> follows.count { it.second == u.id } }.take(r.i("limit") ?: 30).map { userJson(it) })
        "users.php?all" -> users.map { userJson(it) }
        "users.php?block", "users.php?unblock" -> {
            val pair = need(r).id to userById(r.i("user_id")).id
            if (action == "block") blocks += pair else blocks -= pair
            ok()
        }
        "follow.php?following" -> mapOf("following" to follows.filter { it.first == need(r).id }.map { userJson(userById(it.second)) })
        "follow.php?followers" -> (r.i("user_id") ?: need(r).id).let { id -> mapOf("users" to follows.filter { it.second == id }.map { userJson(userById(it.first)) }) }
        "follow.php?following-of" -> (r.i("user_id") ?: need(r).id).let { id -> mapOf("users" to follows.filter { it.first == id }.map { userJson(userById(it.second)) }) }
        "follow.php?toggle" -> {
            val me = need(r)
            val target = userById(r.i("user_id"))
            if (target.id == me.id) fail(400, "You cannot follow yourself.")
            val pair = me.id to target.id
            val now = pair !in follows
            if (now) {
                follows += pair
                notify(target.id, "New follower", "@${me.username} started following you", "FOLLOW", me.username)
            } else follows -= pair
            ok("isFollowing" to now, "following" to now)
        }
        "presence.php?heartbeat" -> ok().also { lastSeen[need(r).id] = System.currentTimeMillis() }
        "presence.php?online" -> mapOf("users" to users.filter { (lastSeen[it.id] ?: 0) > System.currentTimeMillis() - 90_000 }.map { userJson(it) })
        "config.php?server" -> mapOf("serverTime" to Instant.now().toString(), "users" to users.size, "videos" to videos.size, "liveStreams" to streams.count { it.active })
        "config.php?env" -> mapOf("apiBaseUrl" to baseUrl, "liveKitUrl" to liveKitUrl)
        "videos.php?list" -> mapOf("success" to true, "videos" to feed().take(r.i("limit") ?: 50), "total" to videos.size)
        "videos.php?feed" -> feed()
        "videos.php?user" -> {
            val own = feed().filter { it["user_id"] == r.i("user_id") }
            val limit = r.i("limit") ?: 12
            val pages = (own.size + limit - 1) / limit
            mapOf("success" to true, "videos" to own.drop(((r.i("page") ?: 1) - 1) * limit).take(limit), "total" to own.size, "totalPages" to pages)
        }
        "videos.php?like" -> toggle(likes, need(r).id to video(r.i("video_id")).id, r.b("liked")).let { ok("liked" to it, "likes" to likes.count { l -> l.second == r.i("video_id") }) }
        "videos.php?save" -> ok("saved" to toggle(saves, need(r).id to video(r.i("video_id")).id, r.b("saved")))
        "videos.php?liked-ids" -> need(r).id.let { id -> mapOf("videoIds" to likes.filter { it.first == id }.map { it.second }) }
        "videos.php?saved-ids" -> need(r).id.let { id -> mapOf("videoIds" to saves.filter { it.first == id }.map { it.second }) }
        "videos.php?upload" -> {
            need(r)
            ok("videoUrl" to store(r.files.firstOrNull() ?: fail(400, "Choose a video to upload.")))
        }
        "videos.php?create" -> {
            val me = need(r)
            if (r.s("title").isBlank() || r.s("video_url").isBlank()) fail(400, "A title and a video are required.")
            val v = Video(
                nextId++, me.id, r.s("title"), r.s("description"), r.s("fishType"), r.s("location"),
                (r.p["tags"] as? List<*>)?.map { it.toString() }.orEmpty(), r.s("video_url"), r.s("thumbnail"), Instant.now().toString()
            )
            videos += v
            ok("id" to v.id)
        }
        "videos.php?delete" -> {
            val v = video(r.i("video_id"))
            if (v.userId != need(r).id) fail(403, "You can only delete your own videos.")
            videos -= v
            likes.removeAll { it.second == v.id }
            saves.removeAll { it.second == v.id }
            comments.removeAll { it.videoId == v.id }
            ok()
        }
        "comments.php?list" -> comments.filter { it.videoId == r.i("video_id") }.map { commentJson(it) }
        "comments.php?add" -> {
            val me = need(r)
            val v = video(r.i("video_id"))
            val text = r.s("text").ifBlank { r.s("comment") }
            if (text.isBlank()) fail(400, "Write a comment first.")
            val c = Comment(nextId++, v.id, me.id, text, Instant.now().toString())
            comments += c
            if (v.userId != me.id) notify(v.userId, "New comment", "@${me.username}: $text", "COMMENT", v.id.toString())
            ok("id" to c.id)
        }
        "live.php?list" -> mapOf("streams" to streams.filter { it.active }.map { s ->
            val u = userById(s.userId)
            mapOf("id" to s.id, "userId" to u.id, "username" to u.username, "userAvatar" to u.avatar, "title" to s.title, "location" to s.location,
                "fishType" to s.fishType, "viewers" to s.viewers.size, "thumbnail" to u.cover, "playbackId" to s.id)
        })
        "live.php?start" -> {
            val me = need(r)
            val s = Stream(nextId++, me.id, r.s("title").ifBlank { "Live with @${me.username}" }, r.s("location"), r.s("fish_type"))
            streams += s
            ok("streamId" to s.id)
        }
        "live.php?end" -> {
            val s = stream(r.i("stream_id"))
            if (s.userId != need(r).id) fail(403, "Only the host can end this stream.")
            s.active = false
            s.peak = maxOf(s.peak, r.i("viewers_peak") ?: 0, s.viewers.size)
            ok("viewersPeak" to s.peak)
        }
        "live.php?token" -> {
            val me = need(r)
            val s = stream(r.i("stream_id"))
            if (!s.active) fail(410, "This live stream has ended.")
            if (s.userId != me.id) s.viewers += me.id
            // The token is random hex, while a LiveKit server accepts only access tokens that are
            // JWTs signed with its API secret, so a real LiveKit server would refuse it.
            ok("url" to liveKitUrl, "token" to hex(24), "room" to "stream-${s.id}", "identity" to me.username)
        }
        "calls.php?initiate" -> {
            val me = need(r)
            val callee = userNamed(r.s("to_username"))
            if (callee.id == me.id) fail(400, "You cannot call yourself.")
            if ((callee.id to me.id) in blocks) fail(403, "This angler is not taking your calls.")
            val c = Call(hex(16), me.id, callee.id, r.b("is_video") == true, "ringing", System.currentTimeMillis())
            calls += c
            notify(callee.id, "Incoming ${if (c.isVideo) "video" else "voice"} call", "@${me.username} is calling you", "CALL", c.id)
            callReply(c)
        }
        "calls.php?answer" -> {
            val c = call(r, need(r))
            if (c.calleeId != r.me?.id) fail(403, "Only the called angler can answer.")
            if (status(c) != "ringing") fail(409, "This call is no longer ringing.")
            c.status = "accepted"
            callReply(c)
        }
        "calls.php?end" -> {
            val me = need(r)
            val c = call(r, me)
            c.status = when (status(c)) {
                "ringing" -> if (me.id == c.calleeId) "declined" else "cancelled"
                "accepted" -> "ended"
                else -> c.status
            }
            callReply(c)
        }
        "calls.php?active" -> need(r).id.let { id ->
            mapOf("calls" to calls.filter { (it.callerId == id || it.calleeId == id) && status(it) in setOf("ringing", "accepted") }.map { callJson(it) })
        }
        "calls.php?status" -> callReply(call(r, need(r)))
        "marketplace.php?get-listings", "marketplace.php?all" -> listings.map { listingJson(it) }.let { if (action == "all") it else mapOf("list" to it) }
        "marketplace.php?products" -> mapOf("list" to listings.filter { it.isPromoted }.map { listingJson(it) })
        "marketplace.php?create" -> {
            val me = need(r)
            val price = r.s("price").toDoubleOrNull() ?: 0.0
            if (r.s("title").isBlank() || price <= 0.0) fail(400, "A title and a price above zero are required.")
            val images = (r.p["images"] as? List<*>)?.map { it.toString() } ?: listOf(r.s("image_url")).filter { it.isNotBlank() }
            val l = Listing(
                nextId++, me.id, r.s("title"), price, r.s("category"), r.s("location"), r.s("description"),
                images.firstOrNull().orEmpty(), r.s("buy_now_url"), false, Instant.now().toString()
            )
            listings += l
            ok("id" to l.id, "image" to l.imageUrl)
        }
        "uploads.php?image" -> {
            need(r)
            ok("url" to store(r.files.firstOrNull() ?: fail(400, "Choose a photo to upload.")))
        }
        "messages.php?list", "messages.php?inbox" -> need(r).id.let { id ->
            messages.filter { it.fromId == id || it.toId == id }.map { messageJson(it) }.let { if (action == "list") it else mapOf("messages" to it) }
        }
        "messages.php?send" -> {
            val me = need(r)
            val to = r.i("to_user_id")?.let { id -> users.firstOrNull { it.id == id } } ?: userNamed(r.s("to_username"))
            val text = r.s("message").ifBlank { r.s("text") }
            if (text.isBlank()) fail(400, "Write a message first.")
            if ((to.id to me.id) in blocks) fail(403, "This angler is not accepting your messages.")
            val m = Message(nextId++, me.id, to.id, text, r.i("listing_id")?.takeIf { it > 0 }, r.s("listing_title").ifBlank { null }, Instant.now().toString())
            messages += m
            notify(to.id, "New message from @${me.username}", text, "MESSAGE", me.username)
            ok("id" to m.id)
        }
        "notifications.php?list" -> need(r).id.let { id ->
            mapOf("notifications" to notes.filter { it.userId == id }.sortedByDescending { it.id }.map {
                mapOf("id" to it.id, "title" to it.title, "message" to it.message, "type" to it.type, "relatedId" to it.relatedId, "timestamp" to it.createdAt, "isRead" to it.read)
            })
        }
        "notifications.php?mark-read" -> need(r).id.let { id -> ok("updated" to notes.filter { it.userId == id && !it.read }.onEach { it.read = true }.size) }
        "notifications.php?delete" -> need(r).id.let { id ->
            if (!notes.removeAll { it.userId == id && it.id == r.i("id") }) fail(404, "Notification not found.")
            ok()
        }
        "notifications.php?clear" -> need(r).id.let { id -> ok("deleted" to notes.count { it.userId == id }.also { notes.removeAll { n -> n.userId == id } }) }
        "lakes.php?list" -> lakes
        "lakes.php?markets" -> markets
        else -> fail(404, "Unknown endpoint $file?action=$action")
    }

    // --- helpers ---

    private fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

    private fun ok(vararg extra: Pair<String, Any?>) = mapOf("success" to true, *extra)

    private fun need(r: Req) = r.me ?: fail(401, "Please sign in again.")

    private fun hex(bytes: Int) = ByteArray(bytes).also(rng::nextBytes).joinToString("") { "%02x".format(it) }

    private fun hash(salt: ByteArray, password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(password.toByteArray())

    private fun addUser(username: String, email: String, displayName: String, password: String): User {
        val salt = ByteArray(16).also(rng::nextBytes)
        return User(nextId++, username, email, displayName, salt, hash(salt, password)).also { users += it }
    }

    private fun session(u: User): Map<String, Any?> = hex(32).let { t -> tokens[t] = u.id; userJson(u, self = true) + ("authToken" to t) }

    private fun userById(id: Int?) = users.firstOrNull { it.id == id } ?: fail(404, "User not found")

    private fun userNamed(name: String) = users.firstOrNull { it.username.equals(name.trim().removePrefix("@"), true) } ?: fail(404, "User not found")

    private fun video(id: Int?) = videos.firstOrNull { it.id == id } ?: fail(404, "Video not found")

    private fun stream(id: Int?) = streams.firstOrNull { it.id == id } ?: fail(404, "Live stream not found")

    private fun call(r: Req, me: User) = calls.firstOrNull { it.id == r.s("call_id") && (it.callerId == me.id || it.calleeId == me.id) } ?: fail(404, "Call not found")

    // Sets the pair to [on], or flips it when [on] is null; returns the new state.
    private fun toggle(set: MutableSet<Pair<Int, Int>>, pair: Pair<Int, Int>, on: Boolean?): Boolean =
        (on ?: (pair !in set)).also { if (it) set += pair else set -= pair }

    private fun notify(userId: Int, title: String, message: String, type: String, relatedId: String) {
        notes += Note(nextId++, userId, title, message, type, relatedId, Instant.now().toString())
    }

    // Answered as a path relative to the site root (served under /uploads/), as the app reads upload results.
    private fun store(f: Upload): String = hex(12).let { name -> files[name] = f; "uploads/$name" }

    // A ringing call nobody answers within a minute is missed.
    private fun status(c: Call): String {
        if (c.status == "ringing" && System.currentTimeMillis() - c.startedMs > 60_000) c.status = "missed"
        return c.status
    }

    private fun callJson(c: Call) = mapOf(
        "call_id" to c.id, "fromUser" to userById(c.callerId).username, "toUser" to userById(c.calleeId).username,
        "isVideo" to c.isVideo, "status" to status(c), "roomUrl" to "${webOrigin}call.html?room=${c.id}"
    )

    private fun callReply(c: Call) = callJson(c).let { it + mapOf("success" to true, "session" to it) }

    private fun userJson(u: User, self: Boolean = false) = mapOf(
        "id" to u.id, "username" to u.username, "display_name" to u.displayName, "email" to if (self) u.email else "",
        "avatar" to u.avatar, "cover_image" to u.cover, "bio" to u.bio, "followers" to follows.count { it.second == u.id },
        "following" to follows.count { it.first == u.id }, "verified" to u.verified, "role" to u.role
    )

    private fun feed() = videos.sortedByDescending { it.id }.map { v ->
        val u = userById(v.userId)
        mapOf(
            "id" to v.id, "user_id" to u.id, "username" to u.username, "userAvatar" to u.avatar, "userVerified" to u.verified,
            "title" to v.title, "description" to v.description, "fishType" to v.fishType, "location" to v.location, "tags" to v.tags,
            "video_url" to v.videoUrl, "thumbnail" to v.thumbnail, "likes" to likes.count { it.second == v.id },
            "comments" to comments.count { it.videoId == v.id }, "createdAt" to v.createdAt
        )
    }

    private fun commentJson(c: Comment) = userById(c.userId).let { u ->
        mapOf("id" to c.id, "video_id" to c.videoId, "user_id" to u.id, "username" to u.username, "userAvatar" to u.avatar,
            "userVerified" to u.verified, "text" to c.text, "timestamp" to c.createdAt)
    }

    private fun messageJson(m: Message): Map<String, Any?> {
        val from = userById(m.fromId)
        val to = userById(m.toId)
        return mapOf(
            "id" to m.id, "from_user_id" to from.id, "from_username" to from.username, "fromAvatar" to from.avatar,
            "to_user_id" to to.id, "to_username" to to.username, "text" to m.text, "createdAt" to m.createdAt,
            "isRead" to m.read, "listing_id" to m.listingId, "listing_title" to m.listingTitle
        )
    }

    private fun listingJson(l: Listing) = mapOf(
        "id" to l.id, "user_id" to l.userId, "seller" to userById(l.userId).username, "location" to l.location, "title" to l.title,
        "price" to l.price, "category" to l.category, "description" to l.description, "imageUrl" to l.imageUrl,
        "buyNowUrl" to l.buyNowUrl, "status" to "active", "isPromoted" to l.isPromoted, "timestamp" to l.createdAt
    )

    // --- request parsing: query, JSON / form / multipart body, and the caller named by the bearer token ---

    private fun Req.s(key: String) = when (val v = p[key]) {
        is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
        else -> v?.toString()?.trim().orEmpty()
    }

    private fun Req.i(key: String) = s(key).toDoubleOrNull()?.toInt()

    private fun Req.b(key: String): Boolean? = when (val v = p[key]) {
        null -> null
        is Boolean -> v
        else -> s(key) == "1" || s(key).equals("true", true)
    }

    private fun parse(ex: HttpExchange): Req {
        val p = mutableMapOf<String, Any?>()
        val uploads = mutableListOf<Upload>()
        fun form(text: String?) = text.orEmpty().split('&').filter { it.isNotEmpty() }.forEach {
            p[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = ex.requestBody.readBytes()
        when {
            type.startsWith("application/json") && body.isNotEmpty() ->
                (json.fromJson(String(body)) as? Map<*, *>)?.forEach { (k, v) -> p[k.toString()] = v }
            type.startsWith("application/x-www-form-urlencoded") -> form(String(body))
            type.startsWith("multipart/form-data") ->
                multipart(body, ("--" + type.substringAfter("boundary=").substringBefore(';').trim('"')).toByteArray(), p, uploads)
        }
        form(ex.requestURI.rawQuery) // the query, and so the action, wins over body fields
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return Req(p, uploads, tokens[token]?.let { id -> users.firstOrNull { it.id == id } })
    }

    private fun multipart(body: ByteArray, boundary: ByteArray, p: MutableMap<String, Any?>, uploads: MutableList<Upload>) {
        var at = find(body, boundary, 0)
        while (at >= 0) {
            val start = at + boundary.size + 2 // past the boundary and its CRLF
            val next = find(body, boundary, start)
            if (next < 0) break
            val part = body.copyOfRange(start, next - 2) // without the CRLF before the next boundary
            val split = find(part, "\r\n\r\n".toByteArray(), 0)
            if (split >= 0) {
                val head = String(part, 0, split)
                val data = part.copyOfRange(split + 4, part.size)
                if (head.contains("filename=")) {
                    uploads += Upload(Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream", data)
                } else {
                    Regex("; name=\"([^\"]*)\"").find(head)?.let { p[it.groupValues[1]] = String(data) }
                }
            }
            at = next
        }
    }

    private fun find(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun send(ex: HttpExchange, code: Int, body: Any?) {
        val bytes = json.toJson(body).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
