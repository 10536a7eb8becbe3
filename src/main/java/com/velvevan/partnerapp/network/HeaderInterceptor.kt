/*
 * Adds a hash header and a device User-Agent header to each request before passing it on down the
 * chain.
 */
package com.velvevan.partnerapp.network

import com.velvevan.partnerapp.getHashCode
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {

    companion object {
        const val HEADER_HASH = "hash"
        const val HEADER_AGENT = "User-Agent"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val builderNewRequest = chain.call().request().newBuilder()
        // addHeader appends rather than replaces, so an existing hash header stays next to this
        // one.
        builderNewRequest.addHeader(HEADER_HASH, getHashCode())
        builderNewRequest.addHeader(HEADER_AGENT, UserAgentBuilder.getUserAgent())

        return chain.proceed(builderNewRequest.build())
    }
}
