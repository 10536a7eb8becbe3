/*
 * Builds a User-Agent value from the lowercased brand, the model and the SDK level, joined by " ::
 * ".
 */
package com.velvevan.partnerapp.network

import android.os.Build

object UserAgentBuilder {
    fun getUserAgent(): String =
        listOf(
            Build.BRAND.lowercase(),
            Build.MODEL,
            Build.VERSION.SDK_INT.toString()
        ).joinToString(separator = " :: ")
}
