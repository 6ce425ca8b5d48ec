/*
 * True when the installed app is marked debuggable; App.instance must be set.
 */
package config

import android.content.pm.ApplicationInfo
import com.hnsy.kxctjsb2.application.App

object EnvConfig {
    fun isDebug(): Boolean = App.instance.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
