/*
 * Test helpers that spin Robolectric's main looper until a condition holds, report which state
 * views are showing, and wait for app log lines under the PartnerApp tag.
 */
package com.velvevan.partnerapp

import android.os.Looper
import com.velvevan.partnerapp.entity.MainActivityState
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the main looper, as the host would, until [done] holds; fails after ten seconds.
 */
fun runLooperUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets work on other threads, such as network calls, progress between looper
        // passes.
        Thread.sleep(20)
    }
}

fun MainActivity.shownStates() = MainActivityState.values().filter { stateView(it).isShown }

/**
 * Waits until the app has logged a line starting with [prefix].
 */
fun awaitLog(prefix: String) = runLooperUntil {
    ShadowLog.getLogsForTag("PartnerApp").any { it.msg.startsWith(prefix) }
}
