/*
 * Robolectric tests, on AppTest's reset state and proxy server, for the stored agreement flag, the
 * URL the web page loads, version comparison, headers turned into query parameters, and each
 * Retrofit client's host and path.
 */
package app.init

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.dreamlin.base.ui.NoBindActivity
import com.dreamlin.data_core.interceptor.Common
import com.hnsy.kxctjsb2.common.component.WebActivity
import com.hnsy.kxctjsb2.global.GlobalInstance
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgreementHelperTest : AppTest() {
    @Test
    fun agreementIsStoredAndReadBack() {
        assertFalse(AgreementHelper.isAgreed())
        AgreementHelper.markAgreed()
        assertTrue(AgreementHelper.isAgreed())
    }

    @Test
    fun openWebPageLoadsTheBuiltUrlInWebActivity() {
        GlobalInstance.userId = "u1"
        Common.headers["oaid"] = "o1"
        val activity = Robolectric.buildActivity(NoBindActivity::class.java).setup().get()
        AgreementHelper.openWebPage(activity)

        // Replays the started intent to build WebActivity; its content view's first child is the
        // WebView.
        val intent = shadowOf(activity).nextStartedActivity
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        val webView = web.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The built address ends in u1 and appVersion 1.0.4; appendParams then adds ?oaid=o1 from
        // Common.headers.
        assertEquals("u1&appVersion=1.0.4?oaid=o1", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun compareVersionComparesEachNumber() {
        assertEquals(1, AgreementHelper.compareVersion("1.0.4", "1.0"))
        assertEquals(-1, AgreementHelper.compareVersion("1.0", "1.0.1"))
        assertEquals(0, AgreementHelper.compareVersion("1.0.4", "1.0.4"))
        // A non-numeric part ranks below a missing one, so 1.x counts as older than 1.
        assertEquals(-1, AgreementHelper.compareVersion("1.x", "1"))
    }

    @Test
    fun appendParamsAddsTheCommonHeadersAsQuery() {
        assertEquals("page", UrlParamAppender.appendParams("page"))
        Common.headers["oaid"] = "o1"
        Common.headers["operator"] = "46000"
        // Insertion order of Common.headers sets the query order.
        assertEquals("page?oaid=o1&operator=46000", UrlParamAppender.appendParams("page"))
        Common.headers["ua"] = "Mozilla/5.0 (Linux; a&b=c) 中"
        // Spaces, ';', '&', '=' and non-ASCII text must be encoded so the value parses back
        // intact.
        assertEquals("Mozilla/5.0 (Linux; a&b=c) 中", Uri.parse(UrlParamAppender.appendParams("page")).getQueryParameter("ua"))
    }

    @Test
    fun apiClientsReachTheDebugHostsWithCommonHeadersAndParams() {
        Common.headers["oaid"] = "o1"
        Common.params["channel"] = "c1"
        runBlocking {
            ApiClients.shuaRetrofit.commonConfig()
            ApiClients.userRetrofit.reportDevice(mapOf("userId" to "u1"))
        }
        for (line in listOf(
            "GET http://api-test.example/app-service/config/common?channel=c1 HTTP/1.1",
            "POST http://api-test.example/device/report?channel=c1 HTTP/1.1"
        )) {
            // Proxied request lines carry the absolute URL: shuaRetrofit's base adds app-service/,
            // userRetrofit's does not, and both get channel=c1 and the oaid header.
            val request = server.takeRequest()
            assertEquals(line, request.requestLine)
            assertEquals("o1", request.getHeader("oaid"))
        }
    }
}
