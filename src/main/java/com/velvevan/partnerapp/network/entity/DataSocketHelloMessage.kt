/*
 * Gson hello payload; userAgent serializes under the key device, and sessionKey may stay null or
 * be set later.
 */
package com.velvevan.partnerapp.network.entity

import com.google.gson.annotations.SerializedName

data class DataSocketHelloMessage(
    @SerializedName("index")
    val index: Int,
    @SerializedName("hash")
    val hash: String,
    @SerializedName("device")
    val userAgent: String,
    @SerializedName("session_key")
    var sessionKey: String? = null
)
