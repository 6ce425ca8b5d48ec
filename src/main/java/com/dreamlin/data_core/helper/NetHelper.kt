/*
 * Makes ApiRetrofit services for any base URL, all sharing one lazily built OkHttp client, so
 * Common's headers and query parameters reach every request; Gson parses the responses.
 */
package com.dreamlin.data_core.helper

import com.dreamlin.data_core.interceptor.Common
import network.ApiRetrofit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetHelper {
    private val client by lazy { OkHttpClient.Builder().addInterceptor(Common).build() }

    fun newRetrofit(baseUrl: String): ApiRetrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiRetrofit::class.java)
}
