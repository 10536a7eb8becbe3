/*
 * Checks Preferences on Robolectric's application context. The first-run flag reads true until set
 * false. The install index reads null until stored, and again after storing null.
 */
package com.velvevan.partnerapp.storage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    private val preferences = Preferences(RuntimeEnvironment.getApplication())

    @Test
    fun firstRunHoldsUntilCleared() {
        assertTrue(preferences.isFirstRun())
        preferences.setFirstRun(false)
        assertFalse(preferences.isFirstRun())
    }

    @Test
    fun installIndexIsNullUntilStoredAndWhenStoredAsNull() {
        assertNull(preferences.getInstallIndex())
        preferences.setInstallIndex(5)
        assertEquals(5, preferences.getInstallIndex())
        // Storing null clears the value instead of keeping the earlier 5.
        preferences.setInstallIndex(null)
        assertNull(preferences.getInstallIndex())
    }
}
