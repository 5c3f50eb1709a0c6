package com.ralbetix.health.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * Font families, resolved the most portable Compose Multiplatform way: the default
 * system sans. A custom font can be supplied later without touching any screen
 * (single swap-point).
 */
object AppFonts {
    /**
     * The five styles overridden in AppTypography read this family; all other styles keep
     * Material's defaults.
     */
    val sans: FontFamily = FontFamily.Default
}
