/*
 * Starts PartnerApiServer, builds MainActivity under Robolectric, waits for it to leave the
 * loading view and prints what it shows. It then reports a finished page as the host would, and
 * waits for the server to log the resulting update_url message.
 */
package com.velvevan.partnerapp

import android.webkit.WebView
import com.velvevan.partnerapp.entity.MainActivityState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import partnerapi.PartnerApiServer

/**
 * The README's start command: starts the partner API stand-in, then MainActivity under
 * Robolectric pointed at it, and prints what the screen shows. Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launch() {
        ShadowLog.stream = System.out
        // The partner.page system property chooses the page the server gives back from /track.
        val server = PartnerApiServer(System.getProperty("partner.page", "https://partner.example/welcome"))
        server.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        runLooperUntil { activity.shownStates() != listOf(MainActivityState.LOADING) }
        val view = activity.requireViewById<WebView>(R.id.web_view)
        val webView = shadowOf(view)
        println("screen shows ${activity.shownStates()}; the WebView loaded ${webView.lastLoadedUrl}")
        // The host's part: a real WebView reports the page it finished loading.
        awaitLog("WS Message text received")
        webView.webViewClient.onPageFinished(view, webView.lastLoadedUrl)
        runLooperUntil { server.received.any { it.startsWith("update_url") } }
        controller.destroy()
        server.stop()
    }
}
