/*
 * The main thread, read from the main Looper on every access.
 */
package com.dreamlin.utils

import android.os.Looper

object ThreadUtils {
    val defaultThread: Thread
        get() = Looper.getMainLooper().thread
}
