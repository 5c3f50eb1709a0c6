/*
 * Manages staff accounts in the Users table, running each query in an Exposed transaction on
 * Db.connection. It lists users with their role names, lists roles, creates users, and changes a
 * user's details, username or password. The write methods that validate input return a readable
 * message for the first failed check, and null once the change is made. Each write also records an
 * audit entry with the acting user's id, an action key and the target user id.
 */
package com.ralbetix.health.data

import com.ralbetix.health.core.auth.AuthService
import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.db.Roles
import com.ralbetix.health.core.db.Users
import java.util.UUID
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

object UserRepository {

    fun list(): List<StaffUser> = transaction(Db.connection) {
        // Roles are read once into an id-to-name map, so each user row finds its role name without
        // a join or a per-row query.
        val roleNames = Roles.selectAll().associate { it[Roles.id] to it[Roles.name] }
        // Users are sorted by full name, and a user whose roleId has no matching role gets the
        // name "?". The stored integer 1 means active, and any other value maps to false.
        Users.selectAll().orderBy(Users.fullName).map {
            StaffUser(
                id = it[Users.id],
                username = it[Users.username],
                fullName = it[Users.fullName],
                roleName = roleNames[it[Users.roleId]] ?: "?",
                gender = it[Users.gender],
                phone = it[Users.phone],
                photoPath = it[Users.photoPath],
                isActive = it[Users.isActive] == 1,
            )
        }
    }

    fun listRoles(): List<RoleOption> = transaction(Db.connection) {
        Roles.selectAll().orderBy(Roles.name).map { RoleOption(it[Roles.id], it[Roles.name]) }
    }

    /**
     * Checks run in this order: username, full name, password, role, then uniqueness. The first
     * failure's message is returned without touching the database.
     */
    fun create(
        actorUserId: String,
        username: String,
        password: String,
        fullName: String,
        roleId: String,
        gender: String,
        phone: String?,
    ): String? {
        val u = username.trim()
        val n = fullName.trim()
        if (u.isBlank()) return "Username is required."
        if (n.isBlank()) return "Full name is required."
        // Length counts raw characters without trimming, so "abc12" (5) fails while six spaces
        // pass.
        if (password.length < 6) return "Password must be at least 6 characters."
        if (roleId.isBlank()) return "Choose a role."
        val exists = transaction(Db.connection) {
            // Uniqueness is exact equality on the trimmed username.
            Users.select { Users.username eq u }.count() > 0
        }
        if (exists) return "That username is already taken."

        transaction(Db.connection) {
            // The random UUID becomes the new row's id and the audit entry's target.
            val userId = UUID.randomUUID().toString()
            Users.insert {
                it[Users.id] = userId
                // Every new user belongs to Db.MAIN_BRANCH and starts active (1).
                it[Users.branchId] = Db.MAIN_BRANCH
                it[Users.roleId] = roleId
                it[Users.username] = u
                it[Users.fullName] = n
                it[Users.passwordHash] = AuthService.hash(password)
                it[Users.gender] = gender
                // A missing or blank phone is stored as null rather than as an empty string.
                it[Users.phone] = phone?.takeIf { p -> p.isNotBlank() }
                it[Users.isActive] = 1
            }
            // The detail wraps the trimmed name and username in double quotes, for example "Night
            // Nurse (@nurse1)".
            Db.audit(actorUserId, "user.create", "user", userId, "\"$n (@$u)\"")
        }
        return null
    }

    fun updateDetails(
        actorUserId: String,
        userId: String,
        fullName: String,
        phone: String?,
        gender: String,
        photoPath: String?,
        isActive: Boolean,
    ) {
        transaction(Db.connection) {
            // All five columns are overwritten without validation, so a null photoPath clears the
            // stored photo.
            Users.update({ Users.id eq userId }) {
                it[Users.fullName] = fullName.trim()
                it[Users.phone] = phone?.takeIf { p -> p.isNotBlank() }
                it[Users.gender] = gender
                it[Users.photoPath] = photoPath
                it[Users.isActive] = if (isActive) 1 else 0
            }
            Db.audit(actorUserId, "user.update", "user", userId, "\"${fullName.trim()}\"")
        }
    }

    fun updateUsername(
        actorUserId: String,
        userId: String,
        newUsername: String,
    ): String? {
        val u = newUsername.trim()
        if (u.isBlank()) return "Username can't be empty."
        val taken = transaction(Db.connection) {
            // Excluding the user's own id lets them keep their current username without it
            // counting as taken.
            Users.select { (Users.username eq u) and (Users.id neq userId) }.count() > 0
        }
        if (taken) return "That username is already taken."
        transaction(Db.connection) {
            Users.update({ Users.id eq userId }) { it[Users.username] = u }
        }
        Db.audit(actorUserId, "user.username_change", "user", userId, "\"$u\"")
        return null
    }

    fun resetPassword(actorUserId: String, userId: String, newPassword: String): String? {
        // This is the same six-character minimum as create, also untrimmed.
        if (newPassword.length < 6) return "Password must be at least 6 characters."
        transaction(Db.connection) {
            Users.update({ Users.id eq userId }) {
                it[Users.passwordHash] = AuthService.hash(newPassword)
            }
        }
        Db.audit(actorUserId, "user.password_reset", "user", userId)
        return null
    }
}
