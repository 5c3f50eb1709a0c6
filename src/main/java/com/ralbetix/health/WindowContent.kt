/*
 * Bundles the window's animatables, state and scopes so the window body becomes a callable object;
 * each composition wraps ThemedWindowContent in AstridTheme and forwards every stored value plus
 * the given window.
 */
package com.ralbetix.health

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.ralbetix.health.ui.theme.AstridTheme
import kotlinx.coroutines.CoroutineScope

class WindowContent(
    private val scale: Animatable<Float, AnimationVector1D>,
    private val alpha: Animatable<Float, AnimationVector1D>,
    private val windowState: WindowState,
    private val scope: CoroutineScope,
    private val applicationScope: ApplicationScope,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * content(this) from a window scope.
     */
    @Composable
    operator fun invoke(window: FrameWindowScope) {
        AstridTheme {
            ThemedWindowContent(
                scale = scale,
                alpha = alpha,
                window = window,
                windowState = windowState,
                scope = scope,
                applicationScope = applicationScope,
            )
        }
    }
}
