/*
 * Shrinks scale to 0.85 over 140 ms, suspending the caller until the animation finishes.
 */
package com.ralbetix.health

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateScaleMinimize(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(0.85f, animationSpec = tween(140))
}
