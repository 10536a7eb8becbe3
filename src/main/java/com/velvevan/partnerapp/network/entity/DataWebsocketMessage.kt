/*
 * Sealed hierarchy of incoming socket messages; each IncomingType entry pairs a wire string with
 * its message subclass.
 */
package com.velvevan.partnerapp.network.entity

import com.google.gson.annotations.SerializedName

sealed class DataWebsocketMessage(@Transient open val incomingType: IncomingType) {
    data class DataUpdateUrlMessage(
        @SerializedName("url")
        val url: String,
        @SerializedName("incoming")
        override val incomingType: IncomingType = IncomingType.UPDATE_URL
    ) : DataWebsocketMessage(incomingType)

    /**
     * A new message kind needs a subclass plus an entry here.
     */
    enum class IncomingType(val stringType: String, val incomingClass: Class<out DataWebsocketMessage>) {
        @SerializedName("update_url")
        UPDATE_URL("update_url", DataUpdateUrlMessage::class.java)
    }
}
