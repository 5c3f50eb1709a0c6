package com.ralbetix.health

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shrinks and fades the window content, then exits the application once the fade has finished.
 */
fun animatedClose(
    scope: CoroutineScope,
    applicationScope: ApplicationScope,
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>
) {
    scope.launch {
        scope.launchCloseAnimation(scale, alpha).join()
        applicationScope.exitApplication()
    }
}
