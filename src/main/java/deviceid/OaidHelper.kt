/*
 * Relays the OAID from msa.IdentifierService to the listener; only exceptions thrown inside
 * request reach onError. isSupported means API 29 or later.
 */
package deviceid

import android.content.Context
import android.os.Build
import msa.IdentifierService

/**
 * OAID：向手机厂商的标识服务（移动安全联盟）获取
 */
object OaidHelper {
    fun isSupported(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun getOaid(context: Context, listener: OaidListener) {
        try {
            IdentifierService.request(context) { listener.onSuccess(it) }
        } catch (e: Exception) {
            listener.onError(e)
        }
    }
}
