/*
 * Packages animatedToggleMaximize as a no-argument function object that forwards its scope, alpha
 * animatable and window state; no scale animatable is involved here.
 */
package com.ralbetix.health

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope

class AnimatedToggleMaximizeAction(
    private val scope: CoroutineScope,
    private val alpha: Animatable<Float, AnimationVector1D>,
    private val windowState: WindowState
) : () -> Unit {
    override fun invoke() {
        animatedToggleMaximize(scope, alpha, windowState)
    }
}
