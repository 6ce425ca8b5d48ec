/*
 * Holds the service base paths: a bundled asset path for web pages, and lazily built Retrofit
 * clients whose host switches between test and production on EnvConfig.isDebug().
 */
package app.init

import com.dreamlin.data_core.helper.NetHelper
import config.EnvConfig
import network.ApiRetrofit

/**
 * 管理业务所有接口
 */
object ApiClients {
    /**
     * Picks one of three bundled asset directories by string comparison and is exposed through
     * baseUrl.
     */
    val BASE_URL =
        if ("" == "vivo") "file:////android_asset/web/sy"
        else if ("" == "") "file:////android_asset/web/hw"
        else "file:////android_asset/web/"

    val baseUrl: String
        get() = BASE_URL

    /**
     * Built only on first access.
     */
    private val gankRetrofitLazy: ApiRetrofit by lazy {
        NetHelper.newRetrofit("https://gank.io/api/v2/")
    }

    /**
     * 用户相关
     */
    private val userRetrofitLazy: ApiRetrofit by lazy {
        // The host is chosen once, at first access, so a later change in the debug flag does not
        // switch it.
        if (EnvConfig.isDebug()) {
            NetHelper.newRetrofit("http://api-test.example/")
        } else {
            NetHelper.newRetrofit("https://user.example/")
        }
    }

    /**
     * 业务相关
     */
    private val shuaRetrofitLazy: ApiRetrofit by lazy {
        if (EnvConfig.isDebug()) {
            NetHelper.newRetrofit("http://api-test.example/app-service/")
        } else {
            NetHelper.newRetrofit("https://api.example/app-service/")
        }
    }

    val shuaRetrofit: ApiRetrofit
        get() = shuaRetrofitLazy

    val userRetrofit: ApiRetrofit
        get() = userRetrofitLazy
}
