/*
 * Wraps the platform location service: prepare must fetch it before start, which otherwise does
 * nothing, and start subscribes to the network provider. Each fix is reverse-geocoded into the
 * Address that lastLocation returns, then handed to the listeners.
 */
package location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import com.hnsy.kxctjsb2.application.App
import java.util.concurrent.CopyOnWriteArrayList
import android.location.LocationManager as PlatformLocationManager

/**
 * 定位：平台定位 + 逆地理编码，结果分发给监听者
 */
object LocationManager {
    interface LocationListener {
        /** 返回 false 的监听者会被移除 */
        fun onLocation(latitude: Double, longitude: Double, isNewLocation: Boolean): Boolean
    }

    class Address(
        val province: String?, val city: String?, val district: String?,
        val cityCode: String?, val adcode: String?
    )

    /**
     * Copy-on-write: dispatch iterates a snapshot; addIfAbsent keeps one entry per listener.
     */
    private val listeners = CopyOnWriteArrayList<LocationListener>()
    private var manager: PlatformLocationManager? = null
    private var lastFix: Location? = null
    private var lastAddress: Address? = null
    private val platformListener = android.location.LocationListener { onFix(it) }

    fun prepare() {
        manager = App.instance.getSystemService(Context.LOCATION_SERVICE) as PlatformLocationManager
    }

    fun addListener(listener: LocationListener) {
        listeners.addIfAbsent(listener)
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // 0 ms and 0 m: every provider update arrives, on the main thread.
        manager?.requestLocationUpdates(
            PlatformLocationManager.NETWORK_PROVIDER, 0L, 0f, platformListener, Looper.getMainLooper()
        )
    }

    fun lastLocation(): Address? = lastAddress

    private fun onFix(fix: Location) {
        // New on the first fix, then only when a coordinate changes: 22.5 after 22.5 is not new.
        val isNew = lastFix?.let { it.latitude != fix.latitude || it.longitude != fix.longitude } ?: true
        lastFix = fix
        // A failed or empty geocode keeps the previous address.
        runCatching {
            Geocoder(App.instance).getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull()
        }.getOrNull()?.let {
            lastAddress = Address(
                it.adminArea, it.locality, it.subLocality,
                it.extras?.getString("citycode"), it.extras?.getString("adcode")
            )
        }
        listeners.removeIf { !it.onLocation(fix.latitude, fix.longitude, isNew) }
    }
}
