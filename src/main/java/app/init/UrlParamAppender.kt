/*
 * Appends every common header to a URL as URI-encoded query pairs.
 */
package app.init

import android.net.Uri
import com.dreamlin.data_core.interceptor.Common

object UrlParamAppender {

    // 把公共请求头作为查询参数拼接到 URL 末尾
    fun appendParams(url: String): String {
        var u = "$url?"
        for ((key, value) in Common.headers) {
            u += "${Uri.encode(key)}=${Uri.encode("$value")}&"
        }

        // Drops the trailing '&', or the lone '?' when there are no headers.
        return u.substring(0, u.length - 1)
    }
}
