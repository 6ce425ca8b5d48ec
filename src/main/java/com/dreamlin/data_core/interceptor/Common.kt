/*
 * Copies two shared maps into every request, read at send time, so later entries reach later
 * calls.
 */
package com.dreamlin.data_core.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 公共请求头与公共参数：每个请求都带上
 */
object Common : Interceptor {
    val headers: MutableMap<String, Any?> = mutableMapOf()
    val params: MutableMap<String, Any?> = mutableMapOf()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url().newBuilder()
        // A null value adds the bare name, without =.
        params.forEach { (key, value) -> url.addQueryParameter(key, value?.toString()) }
        val builder = request.newBuilder().url(url.build())
        // header() replaces same-named headers; null is sent as the text null.
        headers.forEach { (key, value) -> builder.header(key, value.toString()) }
        return chain.proceed(builder.build())
    }
}
