package com.velvevan.partnerapp

import com.velvevan.partnerapp.network.OsmiumApi

/**
 * The partner app's configuration value, sent as the hash header and in the bridge socket's hello.
 */
fun getHashCode(): String = "YOUR_PARTNER_HASH"

/**
 * The partner's site, opened when the track call gives no page.
 */
fun getLoadingUrl(): String = "https://${OsmiumApi.OSMIUM_BASE_DOMAIN}/"
