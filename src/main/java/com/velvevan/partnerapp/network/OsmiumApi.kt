/*
 * Declares the Retrofit endpoints that post tracking calls and error reports, and builds a client
 * for them. create() wires an OkHttp client with 60-second timeouts and the header interceptor, so
 * every call carries the hash and User-Agent headers. Response bodies are parsed from JSON with
 * Gson. The track endpoint is offered both as a Call for callback or blocking use and as a suspend
 * function.
 */
package com.velvevan.partnerapp.network

import com.velvevan.partnerapp.network.entity.NetworkActualDataResponse
import com.velvevan.partnerapp.network.entity.RequestTrackError
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface OsmiumApi {

    /**
     * A null installIndex leaves the install_index query parameter out of the URL entirely.
     */
    @POST("/track")
    fun track(
        @Query("install_index")
        installIndex: Int? = null
    ): Call<NetworkActualDataResponse>

    @POST("/track")
    suspend fun trackSuspend(
        @Query("install_index")
        installIndex: Int? = null
    ): Response<NetworkActualDataResponse>

    @POST("/trackError")
    suspend fun trackError(
        @Body error: RequestTrackError
    ): Response<ResponseBody>

    companion object {
        private const val OSMIUM_HTTPS_API = "https://partner-api.example"
        const val OSMIUM_BASE_DOMAIN = "partner-api.example"
        fun create(): OsmiumApi {
            val httpClient = OkHttpClient
                .Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(HeaderInterceptor())
                .build()
            val gson: Gson = GsonBuilder().create()

            return Retrofit
                .Builder()
                .client(httpClient)
                .baseUrl(System.getProperty("osmium.api.url", OSMIUM_HTTPS_API))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(OsmiumApi::class.java)
        }
    }
}
