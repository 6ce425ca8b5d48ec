/*
 * Launch screen that gates startup on the user agreement, then runs the init chain: start fetches
 * the common config on an IO thread, and back on the UI thread permissions are requested, then the
 * OAID fetched, then the web page opened, each step starting in the previous one's callback,
 * before the screen finishes.
 */
package com.hnsy.kxctjsb2.ui

import android.app.AlertDialog
import android.os.Bundle
import app.init.AgreementHelper
import app.init.ApiClients
import app.init.AppInitManager
import com.dreamlin.base.ui.NoBindActivity
import com.hnsy.kxctjsb2.global.GlobalInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SplashActivity : NoBindActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (AgreementHelper.isAgreed()) {
            start()
            return
        }
        // Not cancelable, so only a button closes it.
        AlertDialog.Builder(this)
            .setTitle("用户协议与隐私政策")
            .setMessage("请阅读并同意《用户协议》和《隐私政策》后开始使用")
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ ->
                AgreementHelper.markAgreed()
                start()
            }
            .setNegativeButton("不同意") { _, _ -> finish() }
            .show()
    }

    private fun start() {
        GlobalScope.launch(Dispatchers.IO) {
            // Stored before the permission step, which reads it; any failure leaves null.
            GlobalInstance.commonConfig = runCatching { ApiClients.shuaRetrofit.commonConfig() }.getOrNull()
            runOnUiThread {
                AppInitManager.requestPermissions(this@SplashActivity) {
                    AppInitManager.fetchOaid(this@SplashActivity) {
                        AgreementHelper.openWebPage(this@SplashActivity)
                        finish()
                    }
                }
            }
        }
    }
}
