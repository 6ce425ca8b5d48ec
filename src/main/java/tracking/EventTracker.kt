/*
 * Tracks an analytics event whose properties hold one entry, e.g. {"value":"a"}.
 */
package tracking

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONObject

object EventTracker {
    fun track(event: String, value: String) {
        SensorsDataAPI.sharedInstance().track(event, JSONObject().put("value", value))
    }
}
