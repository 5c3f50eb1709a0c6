/*
 * Fades alpha to zero over 140 ms, suspending the caller until the animation finishes.
 */
package com.ralbetix.health

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateAlphaMinimize(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(0f, animationSpec = tween(140))
}
