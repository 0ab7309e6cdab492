/*
 * Supplies the app's Material 3 colours as two fixed schemes, one light and one dark, built from
 * one shared blue and cyan palette. CockpitTheme passes one of them to MaterialTheme. It uses the
 * dark scheme when the system is in dark mode, unless the caller sets darkTheme.
 */
package com.dornetec.mobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val CockpitBlue = Color(0xFF0E2A47)
private val CockpitCyan = Color(0xFF2196F3)
private val CockpitCyanLight = Color(0xFF4FC3F7)

/**
 * Any colour role not set here keeps the default value from lightColorScheme or darkColorScheme.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = CockpitCyan,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E8FB),
    onPrimaryContainer = CockpitBlue,
    secondary = CockpitBlue,
    background = Color(0xFFF6F8FB),
    surface = Color.White
)

private val DarkColors: ColorScheme = darkColorScheme(
    primary = CockpitCyanLight,
    onPrimary = CockpitBlue,
    primaryContainer = Color(0xFF16385C),
    onPrimaryContainer = Color(0xFFD3E8FB),
    secondary = CockpitCyanLight,
    background = Color(0xFF0B1622),
    surface = Color(0xFF13202E)
)

@Composable
fun CockpitTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
