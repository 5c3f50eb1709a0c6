/*
 * Runs the scale-to-0.85 and fade-to-zero animations concurrently in the receiver scope, both over
 * 160 ms.
 */
package com.ralbetix.health

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchCloseAnimation(
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>
): Job {
    launch { scale.animateTo(0.85f, animationSpec = tween(160)) }
    // Only the alpha job is returned; the scale job is not handed back to the caller.
    return launch { alpha.animateTo(0f, animationSpec = tween(160)) }
}
