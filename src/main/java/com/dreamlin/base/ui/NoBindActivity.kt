/*
 * Adds nothing to FragmentActivity; WebActivity and SplashActivity build on it.
 */
package com.dreamlin.base.ui

import androidx.fragment.app.FragmentActivity

open class NoBindActivity : FragmentActivity()
