/*
 * Robolectric tests driving SplashActivity through its agreement dialog: refusing must finish with
 * nothing stored or sent; agreeing must run config GET, permission request, OAID fetch and report,
 * then start WebActivity with the OAID in its link and finish.
 */
package com.hnsy.kxctjsb2.ui

import android.content.DialogInterface
import android.os.Looper
import app.init.AgreementHelper
import app.init.AppTest
import com.dreamlin.data_core.share.CoreMMKV
import com.hnsy.kxctjsb2.common.component.WebActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : AppTest() {
    private fun launchAndAnswer(button: Int): SplashActivity {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // onCreate showed the dialog since nothing was agreed; the chosen button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Idles the main looper so the click's work runs.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun refusingTheAgreementFinishesWithNothingStored() {
        val activity = launchAndAnswer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        assertFalse(AgreementHelper.isAgreed())
        // No request at all shows start never ran.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun agreeingRunsConfigPermissionsAndOaidThenOpensTheWebPage() {
        val activity = launchAndAnswer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(AgreementHelper.isAgreed())
        assertEquals(
            "GET http://api-test.example/app-service/config/common HTTP/1.1",
            server.takeRequest(5, SECONDS)!!.requestLine
        )
        // The ask is posted by runOnUiThread from the IO coroutine, so the test polls for it.
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        // all zeros: PERMISSION_GRANTED
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))

        val oaid = CoreMMKV.mmkv.decodeString("oaid", "")!!
        assertTrue(oaid.isNotEmpty())
        // The next request is the device report, carrying the same OAID.
        assertTrue(server.takeRequest(5, SECONDS)!!.body.readUtf8().contains("oaid=$oaid"))
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        // appendParams carries the OAID header into the link as a query.
        assertTrue(web.getStringExtra("linkUrl")!!.contains("oaid=$oaid"))
        assertTrue(activity.isFinishing)
    }
}
