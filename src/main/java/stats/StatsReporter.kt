/*
 * Sends the device profile as form fields to device/report via ApiClients.userRetrofit, on an IO
 * coroutine.
 */
package stats

import android.content.Context
import android.util.Log
import app.init.ApiClients
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 设备信息上报（用户接口）
 */
object StatsReporter {
    fun instance() = this

    fun report(
        userId: String?, channel: String, token: String, appVersion: String, osVersion: String,
        versionCode: Int, oaid: String, androidId: String, brand: String, model: String,
        imei: String, context: Context
    ) {
        // A null userId goes out as an empty field; versionCode as decimal text.
        val fields = mapOf(
            "userId" to (userId ?: ""), "channel" to channel, "token" to token,
            "appVersion" to appVersion, "osVersion" to osVersion, "versionCode" to versionCode.toString(),
            "oaid" to oaid, "androidId" to androidId, "brand" to brand, "model" to model,
            "imei" to imei
        )
        // Fire-and-forget, tied to no lifecycle: report returns at once and failures are only
        // logged.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                ApiClients.userRetrofit.reportDevice(fields)
            } catch (e: Exception) {
                Log.w("StatsReporter", "device report failed", e)
            }
        }
    }
}
