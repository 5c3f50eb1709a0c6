/*
 * Immutable snapshot of a signed-in user, whose can check passes everything when the wildcard is
 * held.
 */
package com.ralbetix.health.core.auth

data class CurrentUser(
    val id: String,
    val username: String,
    val fullName: String,
    val roleName: String,
    val gender: String,
    val photoPath: String?,
    val permissions: Set<String>
) {
    fun can(permission: String): Boolean = Permissions.ALL in permissions || permission in permissions
}
