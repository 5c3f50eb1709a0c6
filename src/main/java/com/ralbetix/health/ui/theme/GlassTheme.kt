/*
 * Supplies the app's light Material 3 theme and two Modifier helpers for a translucent glass look.
 * AstridTheme installs a fixed color scheme whose surface is the glass fill, plus a type scale
 * taken from Material defaults with fonts, weights and ink colors overridden from Palette.
 * appBackdrop paints a vertical gradient and then a radial glow over it, so glass cards have
 * something to show through. glass shadows, clips, fills and borders one rounded shape.
 */
package com.ralbetix.health.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Material 3 type scale built on the shared [AppFonts.sans] family.
 */
private val AppTypography: Typography = Typography().run {
    // Only these five styles are replaced; every other style keeps Material defaults and so does
    // not use AppFonts.sans.
    copy(
        headlineMedium = headlineMedium.copy(fontFamily = AppFonts.sans, fontWeight = FontWeight.SemiBold, fontSize = 26.sp, color = Palette.inkStrong),
        titleMedium = titleMedium.copy(fontFamily = AppFonts.sans, fontWeight = FontWeight.SemiBold, color = Palette.inkStrong),
        bodyMedium = bodyMedium.copy(fontFamily = AppFonts.sans, color = Palette.inkStrong),
        bodySmall = bodySmall.copy(fontFamily = AppFonts.sans, color = Palette.inkSoft),
        labelMedium = labelMedium.copy(fontFamily = AppFonts.sans, fontWeight = FontWeight.Medium, letterSpacing = 0.6.sp, color = Palette.inkSoft),
    )
}

// Light-only. Surfaces use the translucent glass fill so the backdrop reads through
// the glass cards.
private val GlassColorScheme = lightColorScheme(
    primary = Palette.astridBlue,
    onPrimary = Color.White,
    secondary = Palette.vitalTeal,
    onSecondary = Color.White,
    background = Palette.bgTop,
    surface = Palette.glassFill,
    onSurface = Palette.inkStrong,
    onSurfaceVariant = Palette.inkSoft,
    error = Palette.coral,
    outline = Palette.glassEdgeSoft,
)

@Composable
fun AstridTheme(content: @Composable () -> Unit) {
    // The same GlassColorScheme is passed every time, so the colors do not change with the system
    // dark setting.
    MaterialTheme(colorScheme = GlassColorScheme, typography = AppTypography, content = content)
}

// ---------- Glass Clinic primitives ----------

/**
 * The shared page backdrop: a vertical gradient plus a soft radial glow so cards
 * have something to be translucent over.
 */
fun Modifier.appBackdrop(): Modifier = this
    .background(Brush.verticalGradient(listOf(Palette.bgTop, Palette.bgBottom)))
    .background(
        Brush.radialGradient(
            colors = listOf(Palette.bgGlow, Color.Transparent),
            center = Offset(220f, 160f),
            radius = 900f,
        )
    )

/** Container style for a glass surface: translucent fill + hairline edge + soft shadow. */
fun Modifier.glass(
    corner: Int = 20,
    fill: Color = Palette.glassFill,
    elevated: Boolean = true,
): Modifier {
    // One shape is shared by the shadow, clip and border so all three follow the same outline; the
    // default 20 gives 20.dp corners.
    val shape = RoundedCornerShape(corner.dp)
    // The shadow comes before clip, with clip = false, so it draws outside the rounded edge. The
    // fill comes after clip so it stays inside the corners. The border draws last, over the fill.
    return this
        .then(if (elevated) Modifier.shadow(12.dp, shape, clip = false, ambientColor = Color(0x1A1E6BE6), spotColor = Color(0x1A0E1B2C)) else Modifier)
        .clip(shape)
        .background(fill)
        .border(
            width = 1.dp,
            brush = Brush.verticalGradient(listOf(Palette.glassEdge, Palette.glassEdgeSoft)),
            shape = shape,
        )
}
