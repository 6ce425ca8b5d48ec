/*
 * Stand-in for the Sensors Data analytics SDK's options (not served): holds the server URL.
 */
package com.sensorsdata.analytics.android.sdk;

public class SAConfigOptions {
    final String serverUrl;

    public SAConfigOptions(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Ignores its argument, unlike the real SDK, which switches its logging.
     */
    public SAConfigOptions enableLog(boolean enable) {
        return this;
    }
}
