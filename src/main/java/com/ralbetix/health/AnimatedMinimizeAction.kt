/*
 * Packages animatedMinimize as a no-argument function object; each invocation forwards the stored
 * scope, window state and both animatables, so repeated calls act on the same objects.
 */
package com.ralbetix.health

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope

class AnimatedMinimizeAction(
    private val scope: CoroutineScope,
    private val windowState: WindowState,
    private val scale: Animatable<Float, AnimationVector1D>,
    private val alpha: Animatable<Float, AnimationVector1D>
) : () -> Unit {
    override fun invoke() {
        animatedMinimize(scope, windowState, scale, alpha)
    }
}
