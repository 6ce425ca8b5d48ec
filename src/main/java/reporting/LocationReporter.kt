/*
 * Posts location fields to location/upload via ApiClients.shuaRetrofit inside the caller's
 * coroutine, logging failures instead of throwing them.
 */
package reporting

import android.util.Log
import app.init.ApiClients

object LocationReporter {
    /**
     * 定位上报（业务接口）
     */
    object Uploader {
        suspend fun upload(params: Map<String, Any?>) {
            try {
                ApiClients.shuaRetrofit.uploadLocation(params)
            } catch (e: Exception) {
                Log.w("LocationReporter", "location upload failed", e)
            }
        }
    }
}
