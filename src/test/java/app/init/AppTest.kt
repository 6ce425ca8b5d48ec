/*
 * All app traffic lands on one MockWebServer, read back with takeRequest and requestCount;
 * waitUntil drives the main looper for background work.
 */
package app.init

import android.os.Looper
import com.dreamlin.data_core.interceptor.Common
import com.hnsy.kxctjsb2.application.App
import com.hnsy.kxctjsb2.global.GlobalInstance
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Resets the app's objects and plays the back end as the JVM's HTTP proxy: every call answers `{}`. */
abstract class AppTest {
    val server = MockWebServer()
    val app: App get() = App.instance

    @Before
    fun resetAndServe() {
        // Singletons may keep state from an earlier test, so each test clears them first.
        AppInitManager.sdkInitialized = false
        AppInitManager.oaidLoaded = false
        GlobalInstance.userId = null
        GlobalInstance.token = null
        GlobalInstance.commonConfig = null
        Common.headers.clear()
        Common.params.clear()
        // Gson reads {} as an object with null fields, e.g. CommonConfig with permissions null.
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("{}")
        })
        server.start()
        // Through the proxy, request lines carry the absolute URL, which the tests compare.
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
    }

    @After
    fun stopServer() = server.shutdown()

    /** Runs the main looper until background work has handed `done` its answer. */
    fun waitUntil(done: () -> Boolean) {
        // Five-second limit, polled every 20 ms; each pass idles the main looper so posted
        // callbacks run.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
