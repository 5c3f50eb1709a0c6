package com.ralbetix.health.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App color palette.
 */
object Palette {
    // Ink
    val InkStrong = Color(0xFF0E1B2C)
    val InkSoft = Color(0xFF51617A)

    // Accents
    val AstridBlue = Color(0xFF1E6BE6)
    val AstridBlueDeep = Color(0xFF124BB0)
    val VitalTeal = Color(0xFF0FA396)
    val Amber = Color(0xFFE8930C)
    val Coral = Color(0xFFE5484D)

    // Gold
    val Gold = Color(0xFFE8C158)
    val GoldDeep = Color(0xFFB8860B)

    // Backgrounds
    val BgTop = Color(0xFFEAF1FA)
    val BgBottom = Color(0xFFDDE6F4)
    /**
     * Same RGB as VitalTeal, with alpha 0x33 (about 20% opacity).
     */
    val BgGlow = Color(0x330FA396) // translucent teal glow

    // Glass fills + edges — translucent white.
    val GlassFill = Color(0xF2FFFFFF)       // ~95% white
    /**
     * The leading byte is alpha: 0xE3 is about 89%, 0xCC is 80% and 0x66 is 40% opacity.
     */
    val GlassFillSoft = Color(0xE3FFFFFF)
    val GlassEdge = Color(0xCCFFFFFF)
    val GlassEdgeSoft = Color(0x66FFFFFF)
}
