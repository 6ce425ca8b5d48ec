/*
 * Robolectric tests for AppInitManager's start-up steps: the permission flow and when it goes on,
 * cached ids, the OAID fetch and report, one-time analytics init and the daily location upload.
 * Refusals come back as the platform's permission result, and no request on AppTest's server
 * within a timeout shows nothing was sent.
 */
package app.init

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Looper
import com.dreamlin.base.ui.NoBindActivity
import com.dreamlin.data_core.interceptor.Common
import com.dreamlin.data_core.share.CoreMMKV
import com.dreamlin.device.DeviceInfo
import com.hnsy.kxctjsb2.entity.CommonConfig
import com.hnsy.kxctjsb2.entity.PermissionConf
import com.hnsy.kxctjsb2.global.GlobalInstance
import com.tencent.bugly.crashreport.CrashReport
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import java.util.Locale
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import android.location.LocationManager as PlatformLocationManager

@RunWith(RobolectricTestRunner::class)
class AppInitManagerTest : AppTest() {
    /**
     * Order matters: the asked lists are compared to it.
     */
    private val storage = listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    private var wentOn = 0
    private val activity by lazy { Robolectric.buildActivity(NoBindActivity::class.java).setup().get() }

    private fun request() = AppInitManager.requestPermissions(activity) { wentOn++ }

    /** Refuses every permission asked for, answering as the platform does. */
    private fun answer(rationale: Boolean): Array<String> {
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // Only WRITE_EXTERNAL_STORAGE's rationale flag is set; a refused storage ask uses it to
        // choose between asking again and the settings screen.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, rationale)
        val refused = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { PERMISSION_DENIED })
        // Delivered as the result of the request intent under the platform's own keys, so it
        // reaches the asking fragment's onRequestPermissionsResult.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, refused)
        return asked
    }

    private fun simulateFix(latitude: Double) {
        val fix = Location(PlatformLocationManager.NETWORK_PROVIDER).apply { this.latitude = latitude; longitude = 113.9 }
        shadowOf(app.getSystemService(PlatformLocationManager::class.java)).simulateLocation(fix)
        // Location updates are delivered on the main looper, so it is idled for the fix to arrive.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun grantedStorageWithoutAChannelConfigStartsDeviceServicesAndGoesOn() {
        // An entry with version 9.0.0 counts as no channel config, unlike 1.0.0 below; the app
        // reports version 1.0.4.
        GlobalInstance.commonConfig = CommonConfig(listOf(PermissionConf("official", "9.0.0")))
        shadowOf(app).grantPermissions(*storage.toTypedArray())
        request()
        assertEquals(1, wentOn)
        assertTrue(AppInitManager.sdkInitialized)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun refusedStorageIsAskedAgainThenSentToTheSettingsScreen() {
        request()
        val first = shadowOf(activity).lastRequestedPermission
        // Refused with rationale: the same storage list is asked again in a new request.
        assertEquals(storage, answer(rationale = true).toList())
        assertNotSame(first, shadowOf(activity).lastRequestedPermission)

        // Refused without rationale: the settings screen for this package opens for result with
        // request code 34, and the continuation never runs.
        answer(rationale = false)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(34, settings.requestCode)
        assertEquals("package:com.hnsy.kxctjsb2", settings.intent.dataString)
        assertEquals(0, wentOn)
    }

    @Test
    fun channelConfigAsksLocationAndStorageOnceInTwoDaysAndGoesOnAnyway() {
        GlobalInstance.commonConfig = CommonConfig(listOf(PermissionConf("official", "1.0.0")))
        request()
        // Location first, then storage, in one request; refused without rationale, the flow still
        // goes on.
        assertEquals(listOf(ACCESS_FINE_LOCATION) + storage, answer(rationale = false).toList())
        assertEquals(1, wentOn)

        val asked = shadowOf(activity).lastRequestedPermission
        // An immediate second request asks nothing, the same request object staying last, yet
        // still goes on.
        request()
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
        assertEquals(2, wentOn)
    }

    @Test
    fun cachedIdsAreRestoredAndTheReadyAppAsksNothing() {
        // With cached ids this call also loads them into DeviceInfo and the oaid header, as the
        // asserts below show.
        assertTrue(AppInitManager.isDeviceIdMissing())
        CoreMMKV.mmkv.encode("localDeviceId", "d1")
        CoreMMKV.mmkv.encode("localAndroidId", "a1")
        CoreMMKV.mmkv.encode("oaid", "o1")
        assertFalse(AppInitManager.isDeviceIdMissing())
        assertEquals("d1", DeviceInfo.deviceId())
        assertEquals("a1", DeviceInfo.androidId())
        assertEquals("o1", Common.headers["oaid"])

        // Known ids let the flow go on without asking, though storage was never granted here.
        request()
        assertEquals(1, wentOn)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun fetchOaidStoresAndReportsItThenAnswersFromTheStore() {
        var answer: String? = null
        AppInitManager.fetchOaid(app) { answer = it }
        val oaid = CoreMMKV.mmkv.decodeString("oaid", "")!!
        assertTrue(oaid.isNotEmpty())
        // One fetch writes the OAID to the store, the callback, Common.headers and Common.params
        // alike.
        assertEquals(listOf(oaid, oaid, oaid), listOf(answer, Common.headers["oaid"], Common.params["oaid"]))
        val report = server.takeRequest(5, SECONDS)!!
        // The oaid query comes from Common.params; the form body carries it too.
        assertTrue(report.requestLine.startsWith("POST http://api-test.example/device/report?oaid=$oaid"))
        assertTrue(report.body.readUtf8().contains("oaid=$oaid"))

        CoreMMKV.mmkv.encode("oaid", "stored")
        AppInitManager.fetchOaid(app) { answer = it }
        // A stored OAID is answered directly, and no report is sent within 300 ms.
        assertEquals("stored", answer)
        assertNull(server.takeRequest(300, MILLISECONDS))
    }

    @Test
    fun initAnalyticsRunsOnceWithTheDebugServer() {
        GlobalInstance.userId = "u1"
        AppInitManager.initAnalytics()
        AppInitManager.initAnalytics()
        // Two calls, yet only one server line and one login: SensorsDataAPI here logs each of
        // these.
        assertEquals(
            listOf("server http://data.example/data/v1?project=test", "login u1"),
            ShadowLog.getLogsForTag("SensorsDataAPI").map { it.msg }
        )
        // Bugly receives the user id both as its user id and as userId user data.
        assertEquals("u1", CrashReport.getUserId())
        assertEquals("u1", CrashReport.getUserData(app, "userId"))
    }

    /** The platform geocoder, answering every fix with one address. */
    @Implements(Geocoder::class)
    class FixedGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) = listOf(Address(Locale.CHINA).apply {
            adminArea = "Guangdong"
            locality = "Shenzhen"
            subLocality = "Nanshan"
            extras = Bundle().apply { putString("citycode", "0755"); putString("adcode", "440305") }
        })
    }

    @Test
    @Config(shadows = [FixedGeocoder::class])
    fun aLocationFixUploadsTheAddressOncePerDay() {
        GlobalInstance.token = "t1"
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        AppInitManager.initDeviceServices(app)
        simulateFix(22.5)
        val upload = server.takeRequest(5, SECONDS)!!
        assertTrue(upload.requestLine.startsWith("POST http://api-test.example/app-service/location/upload"))
        val body = upload.body.readUtf8()
        for (value in listOf("Guangdong", "Shenzhen", "Nanshan", "0755", "440305")) {
            // Each Address field must appear as a quoted JSON string in the body.
            assertTrue(body, body.contains("\"$value\""))
        }

        // A changed position the same day uploads nothing.
        simulateFix(22.6)
        assertNull(server.takeRequest(300, MILLISECONDS))
    }

    @Test
    fun noFixWithoutLocationPermissionAndNoUploadLoggedOut() {
        GlobalInstance.token = "t1"
        AppInitManager.initDeviceServices(app)
        simulateFix(22.5)
        // Without the permission no fix reaches the upload, so lbsUploadDay stays 0.
        assertEquals(0, CoreMMKV.mmkv.decodeInt("lbsUploadDay", 0))

        GlobalInstance.token = null
        // Logged out, onLocation returns true, keeping the listener, but records and sends
        // nothing.
        assertTrue(AppInitManager.onLocation(22.5, 113.9, true))
        assertEquals(0, CoreMMKV.mmkv.decodeInt("lbsUploadDay", 0))
        assertNull(server.takeRequest(300, MILLISECONDS))
    }
}
