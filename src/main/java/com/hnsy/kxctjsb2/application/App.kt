/*
 * Application that publishes itself as App.instance, then starts MMKV and Bugly crash reporting on
 * create.
 */
package com.hnsy.kxctjsb2.application

import android.app.Application
import app.init.AppInitManager
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV
import config.EnvConfig

class App : Application() {
    val application: Application
        get() = this

    // 已知设备身份时无需再申请权限
    fun isReady(): Boolean = !AppInitManager.isDeviceIdMissing()

    override fun onCreate() {
        super.onCreate()
        // Set first: EnvConfig.isDebug, used for Bugly below, reads App.instance.
        instance = this
        MMKV.initialize(this)
        CrashReport.initCrashReport(this, "", EnvConfig.isDebug())
    }

    companion object {
        lateinit var instance: App
    }
}
