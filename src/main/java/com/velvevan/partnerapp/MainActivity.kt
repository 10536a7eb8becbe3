/*
 * Shows exactly one of three views (loading, no-internet or the WebView) and drives them from
 * MainActivityViewModel. When there is no network, onCreate stops at the no-internet view.
 * Otherwise it shows loading, subscribes to actualUrlFlow, and only then calls initPref and
 * initServicesAsync. Each emission loads whatever getUrl() returns and switches to the WebView,
 * while every finished page goes back through updateLastUrl.
 */
package com.velvevan.partnerapp

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import com.velvevan.partnerapp.entity.MainActivityState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

class MainActivity : Activity(), ViewModelStoreOwner {

    /**
     * A new store per activity instance, so the view model is not kept across recreation and is
     * cleared in onDestroy.
     */
    override val viewModelStore = ViewModelStore()

    private lateinit var viewModel: MainActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        viewModel = ViewModelProvider(this)[MainActivityViewModel::class.java]
        val webView = requireViewById<WebView>(R.id.web_view)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) = viewModel.updateLastUrl(url)
        }
        @Suppress("DEPRECATION")
        if (getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo?.isConnected != true) {
            show(MainActivityState.NO_INTERNET)
            return
        }
        show(MainActivityState.LOADING)
        // Subscribed before the services start: the flow has no replay.
        viewModel.viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            viewModel.actualUrlFlow.collect {
                webView.loadUrl(viewModel.getUrl())
                show(MainActivityState.WEBVIEW)
            }
        }
        viewModel.initPref(this)
        viewModel.initServicesAsync(this)
    }

    override fun onDestroy() {
        viewModelStore.clear()
        super.onDestroy()
    }

    fun stateView(state: MainActivityState): View = requireViewById(
        when (state) {
            MainActivityState.LOADING -> R.id.loading
            MainActivityState.NO_INTERNET -> R.id.no_internet
            MainActivityState.WEBVIEW -> R.id.web_view
        }
    )

    private fun show(state: MainActivityState) = MainActivityState.values().forEach {
        stateView(it).visibility = if (it == state) View.VISIBLE else View.GONE
    }
}
