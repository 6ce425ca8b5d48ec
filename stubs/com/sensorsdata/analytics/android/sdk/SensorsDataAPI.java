/*
 * Stand-in for the Sensors Data analytics SDK (not served), an analytics service: it sends
 * nothing and logs its server URL, each event and each login with android.util.Log.
 */
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.util.Log;
import org.json.JSONObject;

public class SensorsDataAPI {
    private static final String TAG = "SensorsDataAPI";
    private static final SensorsDataAPI INSTANCE = new SensorsDataAPI();

    public static SensorsDataAPI sharedInstance(Context context, SAConfigOptions options) {
        Log.i(TAG, "server " + options.serverUrl);
        return INSTANCE;
    }

    public static SensorsDataAPI sharedInstance() {
        return INSTANCE;
    }

    /**
     * Like login, only logs; the real SDK also sends events to its server.
     */
    public void track(String eventName, JSONObject properties) {
        Log.i(TAG, "track " + eventName + " " + properties);
    }

    public void login(String loginId) {
        Log.i(TAG, "login " + loginId);
    }
}
