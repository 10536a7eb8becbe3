/*
 * Gson response; index and url are nullable, so absent keys yield null.
 */
package com.velvevan.partnerapp.network.entity

import com.google.gson.annotations.SerializedName

data class NetworkActualDataResponse (
    @SerializedName("index")
    val index: Int?,
    @SerializedName("url")
    val url: String?,
)
