/*
 * Names the current user to the Sensors Data analytics SDK, so events it tracks afterwards carry
 * that login id.
 */
package analytics

import android.app.Application
import com.hnsy.kxctjsb2.global.GlobalInstance
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI

object AnalyticsIdentity {
    // 优先用传入的 loginId，否则用当前用户 id，都没有则不登录
    fun init(app: Application, loginId: String) {
        val id = loginId.ifEmpty { GlobalInstance.userId.orEmpty() }
        if (id.isNotEmpty()) {
            SensorsDataAPI.sharedInstance().login(id)
        }
    }
}
