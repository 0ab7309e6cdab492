/*
 * Hosts the Compose UI in a FragmentActivity: onCreate turns on edge-to-edge drawing, then sets a
 * themed, full-screen Surface whose only content is BiometricGate wrapping CockpitApp.
 */
package com.dornetec.mobile

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import com.dornetec.mobile.ui.BiometricGate
import com.dornetec.mobile.ui.CockpitApp
import com.dornetec.mobile.ui.theme.CockpitTheme

/**
 * Cockpit mobile — point d'entrée.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CockpitTheme {
                // Surface sits inside CockpitTheme so that MaterialTheme.colorScheme.background
                // resolves to the theme's background colour.
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Verrou biométrique avant l'application.
                    BiometricGate { CockpitApp() }
                }
            }
        }
    }
}
