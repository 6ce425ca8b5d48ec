/*
 * Collects device identifiers (Android ID, Wi-Fi MAC, IMEI) and the manifest channel, keeping each
 * in a private field and writing it to the default MMKV store under a local-prefixed key; the
 * setters let restored values be put back. initPhone instead puts the network operator code in
 * Common's headers, so it goes out with every later request.
 */
package com.dreamlin.device

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.dreamlin.data_core.interceptor.Common
import com.dreamlin.data_core.share.CoreMMKV
import com.hnsy.kxctjsb2.application.App

@SuppressLint("HardwareIds", "MissingPermission")
object DeviceInfo {
    /**
     * Null until initImei or setDeviceId sets it.
     */
    private var deviceId: String? = null
    private var androidId = ""
    private var macAddress = ""

    /**
     * CHANNEL meta-data of the manifest, or empty when it is missing.
     */
    fun channel(): String {
        val app = App.instance
        return app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("CHANNEL") ?: ""
    }

    fun model(): String = Build.MODEL

    fun deviceId(): String? = deviceId

    fun setDeviceId(id: String?) {
        deviceId = id
    }

    fun androidId(): String = androidId

    fun setAndroidId(id: String) {
        androidId = id
    }

    fun setMacAddress(mac: String) {
        macAddress = mac
    }

    fun load(app: Application) {
        androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        CoreMMKV.mmkv.encode("localAndroidId", androidId)
    }

    fun initNetwork(app: Application) {
        val wifi = app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        macAddress = wifi.connectionInfo?.macAddress ?: ""
        CoreMMKV.mmkv.encode("localMacAddress", macAddress)
    }

    fun initImei(app: Application) {
        try {
            // A SecurityException here skips both the field and the cache write, leaving earlier
            // values.
            deviceId = telephony(app).imei
            CoreMMKV.mmkv.encode("localDeviceId", deviceId)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    fun initPhone(app: Application) {
        Common.headers["operator"] = telephony(app).networkOperator
    }

    private fun telephony(app: Application) =
        app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
}
