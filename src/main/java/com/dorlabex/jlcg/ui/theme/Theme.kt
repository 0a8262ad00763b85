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
    primary = Design.primary,
    onPrimary = Color.White,
    primaryContainer = Design.primaryContainer,
    onPrimaryContainer = Design.primaryDark,
    secondary = Design.primaryLight,
    onSecondary = Color.White,
    background = Design.primaryBg,
    onBackground = Design.textPrimary,
    surface = Design.surface,
    onSurface = Design.textPrimary,
    surfaceVariant = Design.grayContainer,
    onSurfaceVariant = Design.textSecondary,
    error = Design.accentRed,
    outline = Design.border,
    outlineVariant = Design.border,
)

@Composable
fun JlcgTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = jlcgTypography,
        content = content
    )
}
