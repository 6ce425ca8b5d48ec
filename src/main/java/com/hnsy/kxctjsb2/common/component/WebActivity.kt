/*
 * Shows a full-screen WebView with JavaScript on, titled and loaded from the title and linkUrl
 * extras.
 */
package com.hnsy.kxctjsb2.common.component

import android.os.Bundle
import android.webkit.WebView
import com.dreamlin.base.ui.NoBindActivity

class WebActivity : NoBindActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        // A missing linkUrl loads an empty URL.
        webView.loadUrl(intent.getStringExtra("linkUrl") ?: "")
    }
}
