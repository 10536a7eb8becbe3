/*
 * Runs MainActivity under Robolectric against one MockWebServer that plays both the track API and
 * the bridge socket, answering requests in the order the tests enqueue responses. Each test checks
 * what the screen shows, what the app sent, what Preferences kept, and what the OneSignal and
 * AppsFlyer stubs were handed. The system properties set before each test point the app at that
 * server.
 */
package com.velvevan.partnerapp

import android.net.ConnectivityManager
import android.webkit.WebView
import com.appsflyer.AppsFlyerLib
import com.onesignal.OneSignal
import com.velvevan.partnerapp.entity.MainActivityState.LOADING
import com.velvevan.partnerapp.entity.MainActivityState.NO_INTERNET
import com.velvevan.partnerapp.entity.MainActivityState.WEBVIEW
import com.velvevan.partnerapp.storage.Preferences
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val page = "https://partner.example/page"
    /**
     * The User-Agent the app sends under Robolectric; the hello's device field carries the same
     * string.
     */
    private val agent = "robolectric :: robolectric :: 35"
    // Its queue holds each request until the test enqueues an answer.
    private val api = MockWebServer()
    private val fromApp = LinkedBlockingQueue<String>()
    /**
     * Holds the server side of the bridge, put there on each incoming message, so a test can send
     * text back to the app.
     */
    private val bridge = LinkedBlockingQueue<WebSocket>()

    @Before
    fun pointAppAtServer() {
        System.setProperty("osmium.api.url", api.url("/").toString())
        System.setProperty("osmium.websocket.url", api.url("/tracker/bridge").toString())
        // AppsFlyerLib is a process-wide singleton, so its started flag is reset to keep one
        // test's start from leaking into the next.
        AppsFlyerLib.getInstance().started = false
    }

    @After
    fun stopServer() = api.shutdown()

    private fun answerTrack(index: Int) = api.enqueue(MockResponse().setBody("""{"index":$index,"url":"$page"}"""))

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.loadedUrl() = shadowOf(requireViewById<WebView>(R.id.web_view)).lastLoadedUrl

    @Test
    fun firstRunTracksThenShowsThePageAndSetsUpPushAndAttribution() {
        val activity = launch()
        // The track request is still waiting for an answer here, so only the loading view shows.
        assertEquals(listOf(LOADING), activity.shownStates())
        answerTrack(4)
        runLooperUntil { activity.shownStates() == listOf(WEBVIEW) }
        assertEquals(page, activity.loadedUrl())

        val track = api.takeRequest()
        assertEquals("/track", track.path)
        assertEquals(getHashCode(), track.getHeader("hash"))
        assertEquals(agent, track.getHeader("User-Agent"))
        val preferences = Preferences(activity)
        assertEquals(4, preferences.getInstallIndex())
        assertEquals("YOUR_ONESIGNAL_APP_ID", OneSignal.appId)
        // The install index becomes OneSignal's external user ID, as a string.
        assertEquals("4", OneSignal.externalUserId)
        // Attribution may start after the page shows, so the test waits for the flag instead of
        // asserting at once.
        runLooperUntil { AppsFlyerLib.getInstance().started }
        assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerLib.getInstance().devKey)
        assertFalse(preferences.isFirstRun())
    }

    @Test
    fun laterRunSendsTheStoredIndexAndSkipsAttribution() {
        Preferences(RuntimeEnvironment.getApplication()).apply {
            setInstallIndex(9)
            setFirstRun(false)
        }
        answerTrack(9)
        val activity = launch()
        runLooperUntil { activity.shownStates() == listOf(WEBVIEW) }
        // With an index stored, the track call carries it as install_index; on a first run the
        // path is a bare /track.
        assertEquals("/track?install_index=9", api.takeRequest().path)
        assertEquals("9", OneSignal.externalUserId)
        // This is not a first run, so attribution is never started.
        assertFalse(AppsFlyerLib.getInstance().started)
    }

    @Test
    fun failedTrackLoadsTheLoadingUrlAndOpensNoSocket() {
        api.enqueue(MockResponse().setResponseCode(500))
        val activity = launch()
        runLooperUntil { activity.shownStates() == listOf(WEBVIEW) }
        assertEquals(getLoadingUrl(), activity.loadedUrl())
        assertNull(Preferences(activity).getInstallIndex())
        // A count of one means the failed track was followed by no bridge connection attempt.
        assertEquals(1, api.requestCount)
    }

    @Test
    fun noConnectionShowsNoInternet() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(listOf(NO_INTERNET), launch().shownStates())
        // When offline, the app makes no request at all.
        assertEquals(0, api.requestCount)
    }

    @Test
    fun bridgeSaysHelloAndReportsPagesOnceTheSessionKeyIsKnown() {
        answerTrack(4)
        // This is the second response in the queue: the bridge upgrade, served after the track
        // answer.
        api.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                bridge.put(webSocket)
                fromApp.put(text)
            }
        }))
        val activity = launch()
        runLooperUntil { fromApp.isNotEmpty() }
        assertEquals("""{"index":4,"hash":"${getHashCode()}","device":"$agent"}""", fromApp.take())

        val webView = activity.requireViewById<WebView>(R.id.web_view)
        val client = shadowOf(webView).webViewClient
        // If this page were sent, it would reach fromApp first, and the poll below would return it
        // instead of after-key.
        client.onPageFinished(webView, "https://partner.example/before-key")
        bridge.take().send("key-1")
        // Waits until the app has logged receipt of the key before reporting the next page.
        awaitLog("WS Message text received: key-1")
        client.onPageFinished(webView, "https://partner.example/after-key")
        assertEquals(
            """{"url":"https://partner.example/after-key","incoming":"update_url"}""",
            fromApp.poll(5, SECONDS)
        )
    }
}
