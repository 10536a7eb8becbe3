// Stand-in for AppsFlyer's attribution SDK (the calls the app makes). It talks to no server: it
// keeps what the app hands it, so that a run can read it back.
package com.appsflyer

import android.content.Context

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(data: MutableMap<String, Any>?)
    fun onConversionDataFail(error: String?)
    fun onAppOpenAttribution(data: MutableMap<String, String>?)
    fun onAttributionFailure(error: String?)
}

class AppsFlyerLib private constructor() {

    companion object {
        private val instance = AppsFlyerLib()

        fun getInstance(): AppsFlyerLib = instance
    }

    @Volatile var devKey: String? = null
    @Volatile var listener: AppsFlyerConversionListener? = null
    @Volatile var started = false
    @Volatile var debugLogEnabled = false

    fun init(key: String, conversionListener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        devKey = key
        listener = conversionListener
        return this
    }

    /**
     * This only sets a flag, while AppsFlyer's real start also reports the app launch to its
     * servers.
     */
    fun start(context: Context) {
        started = true
    }

    fun setDebugLog(enabled: Boolean) {
        debugLogEnabled = enabled
    }
}
