package com.ralbetix.health.modules

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A self-contained module's metadata. The [content] composable is the module's
 * screen. To ship a new module, add an entry to [ModuleRegistry], with per-module
 * permission gating.
 */
data class AppModule(
    val id: String,
    val title: String,
    val icon: ImageVector,
    /** Permission code(s) ("a.b|c.d" = any). Null = available to every signed-in user. */
    val requiredPermission: String?,
    val content: @Composable () -> Unit,
)
