package com.ralbetix.health.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App color palette.
 */
object Palette {
    // Ink
    val inkStrong = Color(0xFF0E1B2C)
    val inkSoft = Color(0xFF51617A)

    // Accents
    val astridBlue = Color(0xFF1E6BE6)
    val astridBlueDeep = Color(0xFF124BB0)
    val vitalTeal = Color(0xFF0FA396)
    val amber = Color(0xFFE8930C)
    val coral = Color(0xFFE5484D)

    // Gold
    val gold = Color(0xFFE8C158)
    val goldDeep = Color(0xFFB8860B)

    // Backgrounds
    val bgTop = Color(0xFFEAF1FA)
    val bgBottom = Color(0xFFDDE6F4)
    /**
     * Same RGB as vitalTeal, with alpha 0x33 (about 20% opacity).
     */
    val bgGlow = Color(0x330FA396) // translucent teal glow

    // Glass fills + edges — translucent white.
    val glassFill = Color(0xF2FFFFFF)       // ~95% white
    /**
     * The leading byte is alpha: 0xE3 is about 89%, 0xCC is 80% and 0x66 is 40% opacity.
     */
    val glassFillSoft = Color(0xE3FFFFFF)
    val glassEdge = Color(0xCCFFFFFF)
    val glassEdgeSoft = Color(0x66FFFFFF)
}
