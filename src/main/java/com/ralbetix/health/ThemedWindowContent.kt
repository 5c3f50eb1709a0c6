/*
 * Draws the app inside a custom title bar for an undecorated window and routes the bar's buttons
 * to animated window actions. The four actions are created once and share the scale and alpha
 * Animatables that the graphicsLayer reads, so minimizing, toggling maximize or closing animates
 * the whole frame, title bar included. The title bar sits inside WindowDraggableArea, so dragging
 * it moves the window, and App fills the remaining height below it.
 */
package com.ralbetix.health

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.FilterNone
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.ralbetix.health.core.branding.Branding
import com.ralbetix.health.ui.screens.FileImage
import com.ralbetix.health.ui.theme.appBackdrop
import com.ralbetix.health.ui.theme.glass
import kotlinx.coroutines.CoroutineScope

/**
 * The undecorated window's frame: a draggable title bar with the window buttons and the app menu,
 * and the app drawn at the animated scale and alpha.
 */
@Composable
fun ThemedWindowContent(
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>,
    window: FrameWindowScope,
    windowState: WindowState,
    scope: CoroutineScope,
    applicationScope: ApplicationScope,
) {
    // Remembered without keys, so each action keeps the scope, window state and Animatables from
    // the first composition. The action objects are passed straight to onClick, so each is invoked
    // like a function.
    val minimize = remember { AnimatedMinimizeAction(scope, windowState, scale, alpha) }
    val toggleMaximize = remember { AnimatedToggleMaximizeAction(scope, alpha, windowState) }
    val close = remember { AnimatedCloseAction(scope, applicationScope, scale, alpha) }
    val closeFromMenu = remember { AnimatedCloseMenuAction(scope, applicationScope, scale, alpha) }
    Box(
        Modifier.fillMaxSize().appBackdrop().graphicsLayer {
            scaleX = scale.value
            scaleY = scale.value
            this.alpha = alpha.value
        }
    ) {
        Column(Modifier.fillMaxSize()) {
            window.WindowDraggableArea {
                Row(
                    Modifier.fillMaxWidth().height(44.dp).glass(corner = 0, elevated = false).padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The menu's open flag is local to the title bar. Choosing Exit closes the
                    // menu first and then starts the close action.
                    var menuOpen by remember { mutableStateOf(false) }
                    Box {
                        IconButton(onClick = { menuOpen = true }) { Icon(Icons.Outlined.Menu, "Menu") }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(text = { Text("Exit") }, onClick = { menuOpen = false; closeFromMenu() })
                        }
                    }
                    // The logo shows only when Branding has a logo path. The name's weight takes
                    // the remaining width, which pushes the window buttons to the right edge.
                    Branding.logoPath?.let { FileImage(it, Modifier.padding(end = 8.dp).size(28.dp)) }
                    Text(Branding.displayName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    IconButton(onClick = minimize) { Icon(Icons.Outlined.Remove, "Minimize") }
                    // Read from windowState on each recomposition, so after the toggle flips the
                    // placement the icon and its description switch between Restore and Maximize.
                    val maximized = windowState.placement == WindowPlacement.Maximized
                    IconButton(onClick = toggleMaximize) {
                        Icon(if (maximized) Icons.Outlined.FilterNone else Icons.Outlined.CropSquare, if (maximized) "Restore" else "Maximize")
                    }
                    IconButton(onClick = close) { Icon(Icons.Outlined.Close, "Close") }
                }
            }
            // App gets every height the title bar does not use.
            Box(Modifier.weight(1f).fillMaxWidth()) { App() }
        }
    }
}
