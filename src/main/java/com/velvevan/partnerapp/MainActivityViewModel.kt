/*
 * Prepares the main screen's start-up state. Once initPref has supplied storage, initServicesAsync
 * asks the Osmium API for a URL and install index, then sets up push and attribution SDKs. It
 * opens a websocket when both a hash and an install index exist, and finally emits the chosen URL
 * on actualUrlFlow. The stored install index ties together the tracking response, the OneSignal
 * external ID and the socket connection. Callers read the URL with getUrl and report navigation
 * through updateLastUrl.
 */
package com.velvevan.partnerapp

import android.content.Context
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.velvevan.partnerapp.network.OsmiumApi
import com.velvevan.partnerapp.network.UserAgentBuilder
import com.velvevan.partnerapp.network.WebSocketService
import com.velvevan.partnerapp.network.entity.DataWebsocketMessage
import com.velvevan.partnerapp.storage.Preferences
import com.google.gson.Gson
import com.onesignal.OneSignal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class MainActivityViewModel : ViewModel() {
    /**
     * Must be set by initPref before initServicesAsync runs, or the first access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: Preferences
    /**
     * Stays null until a socket is opened, so updateLastUrl does nothing before then.
     */
    private var webSocketService: WebSocketService? = null
    private val osmiumApi = OsmiumApi.create()

    /**
     * Has no replay buffer, so a collector that subscribes after the emit at the end of
     * initServicesAsync does not receive the URL.
     */
    private val _actualUrlFlow = MutableSharedFlow<String?>()
    val actualUrlFlow: SharedFlow<String?>
        get() = _actualUrlFlow

    /**
     * Replaced only when the tracking call returns a body.
     */
    private var actualUrl: String? = getLoadingUrl()

    private val gson = Gson()

    private var hash: String? = getHashCode()

    fun initPref(context: Context) {
        preferences = Preferences(context)
    }

    fun initServicesAsync(context: Context) = viewModelScope.launch {
        // Read first so that the setFirstRun(false) call later in this coroutine cannot change
        // this run's decision.
        val isFirstRun = preferences.isFirstRun()
        Log.d("PartnerApp", "Init request to Osmium")
        try {
            // Sends the stored index, which may be null on a fresh install. On an exception it is
            // only logged, actualUrl and the index stay unchanged, and setup continues.
            osmiumApi.trackSuspend(preferences.getInstallIndex()).apply {
                body()?.let {
                    actualUrl = it.url
                    preferences.setInstallIndex(it.index)
                }
            }
        } catch (e: Exception) {
            Log.d("PartnerApp", "Track exception: ${e.message}")
        }


        Log.d("PartnerApp", "Init onesignal")
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
        OneSignal.initWithContext(context)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")

        // The index checked here may be the one just stored from the tracking response.
        if (preferences.getInstallIndex() != null) {
            Log.d("PartnerApp", "Install index != null. set external id")
            OneSignal.setExternalUserId(preferences.getInstallIndex().toString())
        }
        // The flag is cleared right after the attribution coroutine is launched, not after it
        // finishes.
        if (isFirstRun) {
            Log.d("PartnerApp", "Init flyer async")
            initFlyerAsync(context)
            preferences.setFirstRun(false)
        }

        // A socket needs both a non-null hash and a stored install index.
        hash?.let { hash ->
            if (preferences.getInstallIndex() != null) {
                Log.d("PartnerApp", "Init websocket")
                initSocketConnectionAsync(preferences.getInstallIndex()!!, hash)
            }
        }
        // Emitted even when tracking failed, in which case it is still the getLoadingUrl value.
        _actualUrlFlow.emit(actualUrl)
    }

    /**
     * Runs in its own IO scope, so it is not tied to the ViewModel's lifetime.
     */
    private fun initFlyerAsync(context: Context) = CoroutineScope(Dispatchers.IO).launch {
        // Each callback only logs; conversion data is not stored.
        object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
                Log.d("PartnerApp", "FLYER GET CONVERSION!")
            }

            override fun onConversionDataFail(error: String?) {
                Log.d("PartnerApp", "error onAttributionFailure :  $error")
            }

            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
                data?.map {
                    Log.d("PartnerApp", "APP FLYER onAppOpen_attribute: ${it.key} = ${it.value}")
                }
            }

            override fun onAttributionFailure(error: String?) {
                Log.e("PartnerApp", "APP FLYER error onAttributionFailure :  $error")
            }
        }.apply {
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", this, context)
            AppsFlyerLib.getInstance().start(context)
            AppsFlyerLib.getInstance().setDebugLog(false)
        }
    }

    private fun initSocketConnectionAsync(installIndex: Int, hash: String) =
        viewModelScope.launch {
            val userAgent = UserAgentBuilder.getUserAgent()
            webSocketService =
                WebSocketService(viewModelScope, installIndex, hash, userAgent, gson)
            // consumeEach keeps this coroutine suspended while the channel is open, logging each
            // message's type, and returns once the channel closes.
            webSocketService?.initSocketConnection()?.consumeEach {
                Log.d("PartnerApp", "VIEWMODEL GET ${it.javaClass.simpleName}")
            }

        }


    /**
     * Falls back to a fixed string when no URL was ever set.
     */
    fun getUrl(): String = actualUrl ?: "???"
    fun updateLastUrl(lastUrl: String) {
        webSocketService?.sendMessage(DataWebsocketMessage.DataUpdateUrlMessage(lastUrl))
    }
}
