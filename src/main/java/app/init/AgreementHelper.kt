/*
 * Stores in MMKV whether the user accepted the agreement, opens a web page whose link carries the
 * user id and the common request headers, and compares dotted numeric version strings.
 */
package app.init

import android.os.Bundle
import com.dreamlin.base.ui.NoBindActivity
import com.dreamlin.data_core.share.CoreMMKV
import com.dreamlin.extension.startActivity
import com.dreamlin.utils.ThreadUtils
import com.hnsy.kxctjsb2.common.component.WebActivity
import com.hnsy.kxctjsb2.global.GlobalInstance
import com.tencent.bugly.crashreport.CrashReport
import kotlin.math.max

object AgreementHelper {
    fun markAgreed() {
        CoreMMKV.mmkv.encode("keyAgree", true)
    }

    /**
     * Reads the key that markAgreed writes, so it returns false until markAgreed has been called.
     */
    fun isAgreed(): Boolean {
        return CoreMMKV.mmkv.decodeBool("keyAgree", false)
    }

    fun openWebPage(activity: NoBindActivity) {
        val url = GlobalInstance.userId.toString() + "&appVersion=1.0.4"
        val bundle = Bundle()
        bundle.putString("title", "")
        // appendParams adds a '?' and then each common header as an encoded query pair after this
        // string.
        bundle.putString("linkUrl", UrlParamAppender.appendParams(url))
        startActivity(activity, WebActivity::class.java, bundle)
    }

    /**
     * Compares part by part as integers and pads the shorter version with 0. "1.2" against "1.10"
     * returns -1 at the second part, and "1.0" against "1" returns 0. A non-numeric part is
     * reported to Bugly and returns -1.
     */
    fun compareVersion(version1: String, version2: String): Int {
        val versionArr1 = version1.split(".").toTypedArray()
        val versionArr2 = version2.split(".").toTypedArray()
        var i = 0
        val len = max(
            versionArr1.size, versionArr2.size
        )
        try {
            while (i < len) {
                val num1 = if (versionArr1.size > i) versionArr1[i].toInt() else 0
                val num2 = if (versionArr2.size > i) versionArr2[i].toInt() else 0
                if (num1 - num2 > 0) {
                    return 1
                } else if (num1 - num2 < 0) {
                    return -1
                }
                i++
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            CrashReport.postCatchedException(e, ThreadUtils.defaultThread)
            return -1
        }
        return 0
    }
}
