package com.ralbetix.health

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shrinks and fades together, minimizes the window, then snaps both back so the restored window
 * shows its content at full size.
 */
fun animatedMinimize(
    scope: CoroutineScope,
    windowState: WindowState,
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>
) {
    scope.launch {
        val shrink = launch { animateScaleMinimize(scale) }
        animateAlphaMinimize(alpha)
        shrink.join()
        windowState.isMinimized = true
        scale.snapTo(1f)
        alpha.snapTo(1f)
    }
}
