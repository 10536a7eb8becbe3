/*
 * Checks OsmiumApi against a MockWebServer. The track call sends the index as a query parameter
 * and yields the parsed index and URL. The trackError call posts JSON with the null fields left
 * out.
 */
package com.velvevan.partnerapp.network

import com.velvevan.partnerapp.network.entity.NetworkActualDataResponse
import com.velvevan.partnerapp.network.entity.RequestTrackError
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OsmiumApiTest {

    @Test
    fun trackSendsTheIndexAndTrackErrorLeavesNullFieldsOut() = runTest {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"index":3,"url":"https://partner.example/p"}"""))
        // An empty 200 answer serves the trackError call.
        server.enqueue(MockResponse())
        System.setProperty("osmium.api.url", server.url("/").toString())
        val api = OsmiumApi.create()

        assertEquals(NetworkActualDataResponse(3, "https://partner.example/p"), api.track(3).execute().body())
        assertEquals("/track?install_index=3", server.takeRequest().path)

        // The two null arguments vanish from the body below, and the others appear under
        // error_message, hash_request and last_url.
        api.trackError(RequestTrackError(null, "boom", "h", "https://partner.example/last", null))
        assertEquals(
            """{"error_message":"boom","hash_request":"h","last_url":"https://partner.example/last"}""",
            server.takeRequest().body.readUtf8()
        )
        server.shutdown()
    }
}
