/*
 * Switches the window between maximized and floating behind a quick fade. The coroutine fades
 * alpha to 0 over 120 ms, flips the placement while the content is invisible, then fades back to 1
 * over another 120 ms.
 */
package com.ralbetix.health

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fades out, switches between maximized and floating, and fades back in.
 */
fun animatedToggleMaximize(
    scope: CoroutineScope,
    alpha: Animatable<Float, AnimationVector1D>,
    windowState: WindowState
) {
    scope.launch {
        alpha.animateTo(0f, animationSpec = tween(120))
        // Any placement other than Maximized, Fullscreen included, becomes Maximized.
        windowState.placement =
            if (windowState.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
        alpha.animateTo(1f, animationSpec = tween(120))
    }
}
