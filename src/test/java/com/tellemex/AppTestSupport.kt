package com.tellemex

import android.content.Context
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.stubs.keystore.StubAndroidKeyStoreProvider
import com.tellemex.stubs.server.FishTokStubServer
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/** One server stand-in for the whole run: the API client is a process-wide object. */
object TestServer {
    val server: FishTokStubServer by lazy { FishTokStubServer(0).apply { start() } }
}

/**
 * Points the app at the server stand-in and registers the keystore stand-in before the activity
 * starts (with a fresh view-model factory); afterwards drops the process-wide Room and WorkManager
 * instances of the finished test.
 */
class AppEnvironmentRule : ExternalResource() {
    val server get() = TestServer.server

    override fun before() {
        // androidx keeps one view-model factory per JVM, holding the Application it first saw.
        resetStatic(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance") {}
        StubAndroidKeyStoreProvider.install()
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("fishtok_settings", Context.MODE_PRIVATE)
            .edit().putString("api_base_url", server.baseUrl).commit()
    }

    override fun after() {
        resetStatic(FishTokDatabase::class.java, "INSTANCE") { (it as? FishTokDatabase)?.close() }
        resetStatic(WorkManagerImpl::class.java, "sDelegatedInstance") {}
        resetStatic(WorkManagerImpl::class.java, "sDefaultInstance") {}
    }

    private fun resetStatic(owner: Class<*>, name: String, close: (Any?) -> Unit) {
        val field = owner.getDeclaredField(name).apply { isAccessible = true }
        runCatching { close(field.get(null)) }
        field.set(null, null)
    }
}

fun appRules(environment: AppEnvironmentRule, compose: AndroidComposeTestRule<*, *>): RuleChain =
    RuleChain.outerRule(environment).around(compose)

fun mainActivityRule() = createAndroidComposeRule<MainActivity>()
