package com.dornetec.mobile.ui

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dornetec.mobile.data.SettingsStore

private const val AUTHENTICATORS = BIOMETRIC_WEAK or DEVICE_CREDENTIAL

/**
 * Verrou biométrique : quand il est activé et que l'appareil sait authentifier, [content] ne
 * s'affiche qu'après une authentification réussie (biométrie ou code de l'appareil).
 */
@Composable
fun BiometricGate(content: @Composable () -> Unit) {
    val activity = LocalContext.current as FragmentActivity
    val store = remember { SettingsStore(activity.applicationContext) }
    val lock by store.biometricLock.collectAsStateWithLifecycle(initialValue = null)
    var unlocked by rememberSaveable { mutableStateOf(false) }
    val canAuthenticate = remember {
        BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS
    }
    when {
        lock == null -> Unit
        lock == false || !canAuthenticate || unlocked -> content()
        else -> {
            val prompt = { authenticate(activity) { unlocked = true } }
            LaunchedEffect(Unit) { prompt() }
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Application verrouillee")
                Button(onClick = prompt) { Text("Deverrouiller") }
            }
        }
    }
}

private fun authenticate(activity: FragmentActivity, onSuccess: () -> Unit) {
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
    }
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Deverrouiller Cockpit")
        .setAllowedAuthenticators(AUTHENTICATORS)
        .build()
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
}
