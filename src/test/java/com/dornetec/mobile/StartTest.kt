package com.dornetec.mobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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

    @Test
    fun startUnlocksToTheLoginScreenAndSchedulesTheSync() {
        compose.onNodeWithText("Application verrouillee").assertIsDisplayed()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.onNodeWithText("Se connecter").assertIsDisplayed()
        val work = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("cockpit_offline_sync").get()
        assertEquals(1, work.size)
    }
}
