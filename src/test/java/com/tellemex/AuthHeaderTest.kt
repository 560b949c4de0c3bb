/*
 * Uses two throwaway loopback HTTP servers that answer with the Authorization header they
 * received. The test points the API client at one of them through the saved settings, then checks
 * that the bearer token is attached only there. Because FishTokApiClient holds its URLs and token
 * as shared mutable state, the test saves them first and restores them after each run.
 */
package com.tellemex

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.tellemex.data.api.FishTokApiClient
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthHeaderTest {
    // Two loopback servers that answer with the Authorization header they received.
    private val servers = List(2) {
        // Port 0 lets the system pick a free port, so the two servers never collide.
        HttpServer.create(InetSocketAddress(0), 0).apply {
            // Echoes the header back, or the word none when it is missing, which turns each
            // response body into a record of what the client sent.
            createContext("/") { exchange ->
                val body = (exchange.requestHeaders.getFirst("Authorization") ?: "none").toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }
    /**
     * Captured when the test instance is created, before the test changes anything, so restore()
     * can put back the values other tests expect.
     */
    private val saved = Triple(FishTokApiClient.BASE_URL, FishTokApiClient.ROOT_URL, FishTokApiClient.authToken)

    @After
    fun restore() {
        servers.forEach { it.stop(0) }
        FishTokApiClient.BASE_URL = saved.first
        FishTokApiClient.ROOT_URL = saved.second
        FishTokApiClient.authToken = saved.third
    }

    @Test
    fun `the bearer token goes to the configured API host and port alone`() = runBlocking {
        val (api, other) = servers.map { it.address.port }
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("fishtok_settings", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", "http://127.0.0.1:$api/api/").commit()
        // The client reads its base URL from the same preferences key that AppEnvironmentRule
        // writes. That key has to be written before this call.
        FishTokApiClient.useSettings(context)
        FishTokApiClient.authToken = null
        // With no token set, no header is sent even to the configured host.
        assertEquals("none", FishTokApiClient.executeRawGet("api/users.php"))
        FishTokApiClient.authToken = "t0k3n"
        assertEquals("Bearer t0k3n", FishTokApiClient.executeRawGet("api/users.php"))
        assertEquals("none", FishTokApiClient.executeRawGet("http://localhost:$api/api/users.php"))
        // Same host but the other server's port: no token.
        assertEquals("none", FishTokApiClient.executeRawGet("http://127.0.0.1:$other/api/users.php"))
    }
}
