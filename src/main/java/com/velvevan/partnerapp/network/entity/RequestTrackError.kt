/*
 * Gson-serialized error report; errorMessage and hashRequest are non-null, while the install
 * index, last URL and first loaded URL may be null.
 */
package com.velvevan.partnerapp.network.entity

import com.google.gson.annotations.SerializedName

data class RequestTrackError(
    @SerializedName("install_index")
    val installIndex: Int?,
    @SerializedName("error_message")
    val errorMessage: String,
    @SerializedName("hash_request")
    val hashRequest: String,
    @SerializedName("last_url")
    val lastUrl: String?,
    @SerializedName("first_loaded_url")
    val firstLoadedUrl: String?
)
