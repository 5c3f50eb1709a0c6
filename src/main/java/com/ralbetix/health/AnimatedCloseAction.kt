/*
 * Wraps animatedClose in a no-argument function object that holds the coroutine scope, application
 * scope and both animatables, so it fits any () -> Unit handler.
 */
package com.ralbetix.health

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.CoroutineScope

class AnimatedCloseAction(
    private val scope: CoroutineScope,
    private val applicationScope: ApplicationScope,
    private val scale: Animatable<Float, AnimationVector1D>,
    private val alpha: Animatable<Float, AnimationVector1D>
) : () -> Unit {
    override fun invoke() {
        animatedClose(scope, applicationScope, scale, alpha)
    }
}
