/*
 * Uses the plain compose rule on MainActivity, with no stub server, to check a first start: the
 * lock screen comes first, a successful biometric prompt leads to the login screen, and the
 * offline sync is queued as unique work.
 */
package com.dornetec.mobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).assertIsDisplayed()
    }

    @Test
    fun startUnlocksToTheLoginScreenAndSchedulesTheSync() {
        shown("Application verrouillee")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shown("Se connecter")
        // Exactly one entry is expected under that unique name.
        val work = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("cockpit_offline_sync").get()
        assertEquals(1, work.size)
    }
}
