/*
 * Runs start-up after consent: it decides which runtime permissions to ask for, then brings up
 * analytics, Bugly crash data, location, network and phone info, and reports device identifiers.
 * requestPermissions is the entry point, and most of its outcomes end in afterPermission. Granted
 * or tolerated outcomes first pass through initDeviceServices, which calls initAnalytics.
 * fetchOaid loads the OAID once under a lock, stores it in MMKV and in the shared Common headers
 * and params, and uploads device info. As the location listener, onLocation starts at most one
 * location upload per day of year while a token exists.
 */
package app.init

import analytics.AnalyticsIdentity
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.dreamlin.base.call.DCall
import com.dreamlin.data_core.interceptor.Common
import com.dreamlin.data_core.share.CoreMMKV
import com.dreamlin.device.DeviceInfo
import com.hnsy.kxctjsb2.application.App
import com.hnsy.kxctjsb2.entity.PermissionConf
import com.hnsy.kxctjsb2.global.GlobalInstance
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.bugly.crashreport.CrashReport
import config.EnvConfig
import deviceid.OaidHelper
import deviceid.OaidListener
import location.LocationManager
import reporting.LocationReporter
import stats.StatsReporter
import tracking.EventTracker
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * initDeviceServices registers this object with LocationManager, so onLocation receives the fixes.
 */
object AppInitManager : LocationManager.LocationListener {
    private val initLock = ReentrantLock()
    /**
     * Set inside initLock by initAnalytics, read once without the lock as a fast path, then
     * checked again under it.
     */
    var sdkInitialized = false
    /**
     * Volatile so that the unlocked check in fetchOaid sees the value another thread set under
     * oaidLock.
     */
    @Volatile
    var oaidLoaded=false
    private val oaidLock = ReentrantLock()

    // ================= 权限 & 启动流程 =================

    fun requestPermissions(activity: FragmentActivity, afterPermission: () -> Unit) {
        // If App reports ready, no permissions are asked for; the only step is to make sure
        // analytics is running.
        if (App.instance.isReady()) {
            initAnalytics()
            afterPermission.invoke()
            return
        }
        val rxPermissions = RxPermissions(activity)
        val version = "1.0.4"
        // Matches the first entry for this device's channel whose version is at most 1.0.4,
        // because compareVersion("1.0.4", v) != -1 means the app is equal or newer. For example,
        // an entry with "1.0.3" gives 1 and matches, while "1.1" gives -1 and is skipped.
        val permission: PermissionConf? =
            GlobalInstance.commonConfig?.permissions?.find { channelVersion ->
                channelVersion.channel == DeviceInfo.channel() &&
                        AgreementHelper.compareVersion(version, channelVersion.version) != -1
            }
        // No match is the old-channel flow, which asks only for what is missing or revoked and
        // insists on it. A match is the newer flow, which asks for each group at most once every
        // two days and carries on even if denied.
        val isOldChannel = permission == null
        val permissions = mutableListOf<String>()
        if (isOldChannel) {
            // READ_PHONE_STATE is asked for only below API 29.
            if (Build.VERSION.SDK_INT < 29) {
                if (!rxPermissions.isGranted(Manifest.permission.READ_PHONE_STATE) || rxPermissions.isRevoked(
                        Manifest.permission.READ_PHONE_STATE
                    )
                ) {
                    permissions.add(Manifest.permission.READ_PHONE_STATE)
                }
            }
            if (!rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) || rxPermissions.isRevoked(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (!rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) || rxPermissions.isRevoked(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        } else {
            if (Build.VERSION.SDK_INT < 29) {
                // The timestamp is saved when the request is queued, not when it is granted, so a
                // refusal also waits two days. A missing key reads as 0, so the first run always
                // asks. For example, a request 36 hours ago is under 48 hours, so the permission
                // is skipped.
                val lastRequestPhone = CoreMMKV.mmkv.decodeLong("lastRequestPhone", 0)
                if (System.currentTimeMillis() - lastRequestPhone >= DateUtils.DAY_IN_MILLIS * 2) {
                    permissions.add(Manifest.permission.READ_PHONE_STATE)
                    CoreMMKV.mmkv.encode("lastRequestPhone", System.currentTimeMillis())
                }
            }
            val lastRequestLocation = CoreMMKV.mmkv.decodeLong("lastRequestLocation", 0)
            if (System.currentTimeMillis() - lastRequestLocation >= DateUtils.DAY_IN_MILLIS * 2) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                CoreMMKV.mmkv.encode("lastRequestLocation", System.currentTimeMillis())
            }
            val lastRequestStorage = CoreMMKV.mmkv.decodeLong("lastRequestStorage", 0)
            if (System.currentTimeMillis() - lastRequestStorage >= DateUtils.DAY_IN_MILLIS * 2) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                CoreMMKV.mmkv.encode("lastRequestStorage", System.currentTimeMillis())
            }
        }
        // With nothing to ask, start-up continues as if everything were granted.
        if (permissions.isEmpty()) {
            initDeviceServices(activity)
            afterPermission.invoke()
            return
        }
        try {
            // requestEachCombined emits one combined Permission: granted only when all are
            // granted, and shouldShowRequestPermissionRationale when some denial can still be
            // asked again.
            rxPermissions.requestEachCombined(*permissions.toTypedArray())
                .subscribe(
                    { permission: Permission ->
                        if (permission.granted) {
                            //说明全部申请权限 通过
                            initDeviceServices(activity)
                            afterPermission.invoke()
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // The old channel runs the whole check again, which asks once more for
                            // whatever is still missing.
                            if (isOldChannel) {
                                //权限拒绝
                                requestPermissions(activity, afterPermission)
                            } else {
                                initDeviceServices(activity)
                                afterPermission.invoke()
                            }
                        } else {
                            // Denied with no rationale left: the old channel opens this app's
                            // system settings page and does not call afterPermission here, while
                            // the new channel continues.
                            if (isOldChannel) {
                                val intent =
                                    Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                intent.data = Uri.fromParts(
                                    "package",
                                    activity.packageName, null
                                )
                                activity.startActivityForResult(intent, 34)
                            } else {
                                initDeviceServices(activity)
                                afterPermission.invoke()
                            }
                        }
                    }
                ) { throwable: Throwable ->
                    logThrowable(throwable)
                    // An error in the stream still lets start-up continue, but skips
                    // initDeviceServices.
                    afterPermission.invoke()
                }
        } catch (e: Exception) {
            e.printStackTrace()
            CrashReport.postCatchedException(e)
            // An exception thrown while subscribing is reported to Bugly, and start-up continues
            // without initDeviceServices.
            afterPermission.invoke()
        }
    }

    // ================= 设备 & 身份 =================

    fun isDeviceIdMissing(): Boolean {
        // Restores the saved identifiers into DeviceInfo and the oaid header. It returns true only
        // when the device id, Android id and OAID are all empty. The Android id and MAC fall back
        // to empty strings, while the device id may stay null.
        DeviceInfo.setDeviceId(
            CoreMMKV.mmkv.decodeString("localDeviceId", null)
        )
        DeviceInfo.setAndroidId(
            CoreMMKV.mmkv.decodeString("localAndroidId", null) ?: ""
        )
        DeviceInfo.setMacAddress(
            CoreMMKV.mmkv.decodeString("localMacAddress", null) ?: ""
        )
        val oaid = CoreMMKV.mmkv.decodeString("oaid", "")
        Common.headers["oaid"] = oaid
        return DeviceInfo.deviceId().isNullOrEmpty() && DeviceInfo.androidId().isEmpty() && oaid.isNullOrEmpty()
    }

    fun uploadDeviceInfo() {
        // The oaid header is turned into a string, so if the entry is absent, the text "null" is
        // sent.
        StatsReporter.instance().report(
            GlobalInstance.userId,
            DeviceInfo.channel(),
            GlobalInstance.token ?: "",
            "1.0.4",
            Build.VERSION.SDK_INT.toString(),
            916,
            Common.headers["oaid"].toString(),
            DeviceInfo.androidId(),
            Build.BRAND,
            DeviceInfo.model(),
            "",
            App.instance.application.applicationContext
        )
    }

    fun initAnalytics() {
        // Double-checked: the unlocked test avoids locking after the first call, and the locked
        // test stops a thread that waited on the lock from initializing a second time.
        if (sdkInitialized) {
            return
        }

        initLock.withLock {
            if (sdkInitialized) {
                return
            }

            // Debug builds send events to the test project and other builds to the other project.
            val config = SAConfigOptions(
                if (EnvConfig.isDebug()) "http://data.example/data/v1?project=test" else "http://data.example/data/v1?project=mvp"
            )
            config.enableLog(false)
            SensorsDataAPI.sharedInstance(App.instance.application, config)
            // The flag is set before the remaining setup, so later calls return early even if that
            // setup throws.
            sdkInitialized = true
            AnalyticsIdentity.init(
                App.instance.application, ""
            )
            val applicationContext =
                App.instance.application.applicationContext
            // Tags crash reports with the values known at this moment. An OAID fetched later by
            // fetchOaid is not added to Bugly here.
            CrashReport.setUserId(applicationContext, GlobalInstance.userId)
            CrashReport.setAppChannel(applicationContext, DeviceInfo.channel())
            CrashReport.setAppVersion(applicationContext, "1.0.4")
            CrashReport.setAppPackage(applicationContext, "")
            CrashReport.putUserData(
                applicationContext,
                "userId",
                GlobalInstance.userId
            )
            CrashReport.putUserData(applicationContext, "deviceId", DeviceInfo.deviceId())
            CrashReport.putUserData(applicationContext, "androidId", DeviceInfo.androidId())
            CrashReport.putUserData(applicationContext, "oaid", Common.headers["oaid"]?.toString())
        }
    }

    fun fetchOaid(context: Context, call: DCall<String>?=null) {

        // Fast path once loaded: the stored OAID is copied again into the shared headers and
        // params, and the callback is answered without uploading.
        if(oaidLoaded){
            val oaid = CoreMMKV.mmkv.decodeString("oaid", "")
            Common.headers["oaid"] = oaid
            Common.params["oaid"] = oaid
            call?.back(oaid)
            return
        }

        oaidLock.withLock {

            // A thread that waited on the lock while another loaded finds the flag set. Unlike the
            // fast path, it also uploads device info.
            if(oaidLoaded){
                val oaid = CoreMMKV.mmkv.decodeString("oaid", "")
                Common.headers["oaid"] = oaid
                Common.params["oaid"] = oaid
                uploadDeviceInfo()
                call?.back(oaid)
                return
            }

            // DeviceInfo is loaded before any of the uploads below.
            DeviceInfo.load(App.instance.application)

            if (OaidHelper.isSupported(context)) {
                // oaidLoaded is set once this request is issued, not when the listener answers.
                OaidHelper.getOaid(context, object : OaidListener {
                    override fun onSuccess(value: String?) {
                        // A null value is not stored, yet device info is still uploaded and the
                        // callback still receives null.
                        value?.let {
                            CoreMMKV.mmkv.encode("oaid", it)
                            Common.headers["oaid"]=it
                            Common.params["oaid"]=it
                        }
                        uploadDeviceInfo()
                        call?.back(value)
                    }

                    // On failure the upload still runs with whatever oaid header was already set,
                    // and the callback gets an empty string.
                    override fun onError(e: Exception?) {
                        uploadDeviceInfo()
                        e?.printStackTrace()
                        call?.back("")
                    }
                })
            } else {
                //有些手机不支持oaid
                uploadDeviceInfo()
                call?.back("")
            }

            oaidLoaded = true
        }


    }

    fun initDeviceServices(context: Context) {
        // Each service below starts only if its permission is granted now, so this works after any
        // mix of grants and denials.
        initAnalytics()

        EventTracker.track(
            "",""
        )
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            LocationManager.prepare()
            LocationManager.addListener(this)
            LocationManager.start()
        }
        // Network info needs either the network-state or the Wi-Fi-state permission.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_NETWORK_STATE
            ) == PackageManager.PERMISSION_GRANTED
            ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_WIFI_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            DeviceInfo.initNetwork(App.instance.application)
        }
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            DeviceInfo.initPhone(App.instance.application)
            DeviceInfo.initImei(App.instance.application)
        }
    }

    private fun logThrowable(throwable: Throwable) {
        throwable.printStackTrace()
    }

    override fun onLocation(latitude: Double, longitude: Double, isNewLocation: Boolean): Boolean {
        // Only the day-of-year number is compared. For example, a stored 100 and today 100 skips
        // the upload, and 101 triggers it. The same day number a year later also skips it. The day
        // is stored before the upload starts, so a failed upload is not retried that day.
        val now = Calendar.getInstance(Locale.CHINA)
        val day = now[Calendar.DAY_OF_YEAR]

        if (!GlobalInstance.token.isNullOrEmpty()) {
            if (day != CoreMMKV.mmkv.decodeInt("lbsUploadDay", 0)) {
                CoreMMKV.mmkv.encode("lbsUploadDay", day)
                uploadLocationAsync()
            }
        }
        return true
    }

    fun uploadLocationAsync() {
        // Runs on the IO dispatcher in GlobalScope, so it is not tied to any screen's lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            val params: MutableMap<String, Any?> = HashMap()
            params["userId"] = GlobalInstance.userId ?: ""
            // Coordinates are sent as 0.0. Only the administrative fields come from the last
            // location, and each is null when no location is known.
            params["latitude"] = 0.0
            params["longitude"] = 0.0
            params["province"] = LocationManager.lastLocation()?.province
            params["city"] = LocationManager.lastLocation()?.city
            params["cityCode"] = LocationManager.lastLocation()?.cityCode
            params["district"] = LocationManager.lastLocation()?.district
            params["adcode"] = LocationManager.lastLocation()?.adcode
            LocationReporter.Uploader.upload(params)
        }
    }

}
