/*
 * Checks login credentials against the Users table with bcrypt and builds a CurrentUser carrying
 * the role name and permission set. Each public method opens its own transaction on Db.connection,
 * and toCurrentUser runs only inside one of them.
 */
package com.ralbetix.health.core.auth

import at.favre.lib.crypto.bcrypt.BCrypt
import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.db.RolePermissions
import com.ralbetix.health.core.db.Roles
import com.ralbetix.health.core.db.Users
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction

object AuthService {

    /** Returns the active user if credentials are valid, otherwise null. */
    fun login(username: String, password: String): CurrentUser? = transaction(Db.connection) {
        // The username is trimmed but the password is not; an unknown username yields null.
        val row = Users.select(Users.username eq username.trim()).firstOrNull() ?: return@transaction null
        // Activity is stored as an integer, and only exactly 1 counts as active.
        if (row[Users.isActive] != 1) return@transaction null
        val ok = BCrypt.verifyer().verify(password.toCharArray(), row[Users.passwordHash]).verified
        if (!ok) return@transaction null
        // The user row is re-read by id, so login and loadUser share one mapping.
        toCurrentUser(row[Users.id])
    }

    fun loadUser(id: String): CurrentUser? = transaction(Db.connection) { toCurrentUser(id) }

    private fun toCurrentUser(userId: String): CurrentUser? {
        val row = Users.select(Users.id eq userId).firstOrNull() ?: return null
        val roleId = row[Users.roleId]
        // first() throws when the role row is missing, so that case raises an error rather than
        // returning null.
        val roleName = Roles.select(Roles.id eq roleId).first()[Roles.name]
        val perms = RolePermissions.select(RolePermissions.roleId eq roleId)
            .map { it[RolePermissions.permission] }
            .toSet()
        return CurrentUser(
            id = row[Users.id],
            username = row[Users.username],
            fullName = row[Users.fullName],
            roleName = roleName,
            gender = row[Users.gender],
            photoPath = row[Users.photoPath],
            permissions = perms
        )
    }

    /**
     * Cost 12 means 2^12 key-expansion rounds; login verifies these hashes.
     */
    fun hash(password: String): String = BCrypt.withDefaults().hashToString(12, password.toCharArray())

    /** Whether the "admin" account still accepts the default password "admin123". */
    fun isDefaultAdminPasswordStillActive(): Boolean = transaction(Db.connection) {
        // With no admin account, the answer is false.
        val row = Users.select(Users.username eq "admin").firstOrNull() ?: return@transaction false
        BCrypt.verifyer().verify("admin123".toCharArray(), row[Users.passwordHash]).verified
    }
}
