/*
 * Wraps content in MaterialTheme using a light scheme built from Design colors and the shared
 * jlcgTypography, so Material components inside JlcgTheme draw with these values.
 */
package com.dorlabex.jlcg.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep lightColorScheme defaults; background, onBackground and onSurface all
 * come from the Design primary family.
 */
private val LightColors = lightColorScheme(
    primary = Design.Primary,
    onPrimary = Color.White,
    primaryContainer = Design.PrimaryContainer,
    onPrimaryContainer = Design.PrimaryDark,
    secondary = Design.PrimaryLight,
    onSecondary = Color.White,
    background = Design.PrimaryBg,
    onBackground = Design.TextPrimary,
    surface = Design.Surface,
    onSurface = Design.TextPrimary,
    surfaceVariant = Design.GrayContainer,
    onSurfaceVariant = Design.TextSecondary,
    error = Design.AccentRed,
    outline = Design.Border,
    outlineVariant = Design.Border,
)

@Composable
fun JlcgTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = jlcgTypography,
        content = content
    )
}
