// Stand-in for OneSignal's push SDK (the 4.x calls the app makes). It talks to no server: it keeps
// what the app hands it, so that a run can read it back.
package com.onesignal

import android.content.Context

object OneSignal {

    enum class LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    var logLevel: LOG_LEVEL? = null
        private set
    var context: Context? = null
        private set
    var appId: String? = null
        private set
    var externalUserId: String? = null
        private set

    /**
     * visualLevel is dropped here, while OneSignal uses it to show log messages on screen.
     */
    fun setLogLevel(logLevel: LOG_LEVEL, visualLevel: LOG_LEVEL) {
        this.logLevel = logLevel
    }

    fun initWithContext(context: Context) {
        this.context = context
    }

    fun setAppId(appId: String) {
        this.appId = appId
    }

    fun setExternalUserId(externalId: String) {
        externalUserId = externalId
    }
}
