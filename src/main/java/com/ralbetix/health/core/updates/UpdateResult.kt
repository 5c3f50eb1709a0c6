/*
 * Outcome of one update check; Error carries status, missing-version or exception text.
 */
package com.ralbetix.health.core.updates

sealed class UpdateResult {
    data object UpToDate : UpdateResult()
    data class Available(val info: UpdateInfo) : UpdateResult()
    data class Error(val message: String) : UpdateResult()
}
