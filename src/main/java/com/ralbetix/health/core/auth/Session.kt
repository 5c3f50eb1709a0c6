package com.ralbetix.health.core.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** In-memory authenticated session. */
object Session {
    /**
     * Compose state, so screens recompose when a user logs in or out.
     */
    var user: CurrentUser? by mutableStateOf(null)
        private set

    fun start(user: CurrentUser) { this.user = user }
    fun end() { this.user = null }

    /** Reload the active user, keeping the current one if it can't be loaded. */
    fun refresh() {
        val current = user ?: return
        // Picks up role or permission changes, and keeps the old user if the row is gone.
        user = AuthService.loadUser(current.id) ?: current
    }
}
