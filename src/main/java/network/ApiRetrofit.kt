/*
 * Suspend Retrofit endpoints: config GET, form-encoded device report, and location upload as a
 * Gson JSON body; paths resolve against each client's base URL.
 */
package network

import com.hnsy.kxctjsb2.entity.CommonConfig
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

@JvmSuppressWildcards
interface ApiRetrofit {
    @GET("config/common")
    suspend fun commonConfig(): CommonConfig

    @FormUrlEncoded
    @POST("device/report")
    suspend fun reportDevice(@FieldMap fields: Map<String, String>)

    @POST("location/upload")
    suspend fun uploadLocation(@Body params: Map<String, Any?>)
}
