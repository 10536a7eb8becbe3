/*
 * Enumerates three states: loading, no internet, and showing the web view.
 */
package com.velvevan.partnerapp.entity

enum class MainActivityState {
    LOADING,
    NO_INTERNET,
    WEBVIEW
}
