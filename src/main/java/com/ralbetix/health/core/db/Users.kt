/*
 * Exposed mapping of the users table, where each user references one branch and one role, and a
 * unique index keeps usernames unique.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object Users : Table("users") {
    val id = varchar("id", 36)
    val branchId = varchar("branch_id", 36).references(Branches.id)
    val roleId = varchar("role_id", 36).references(Roles.id)
    val username = varchar("username", 60).uniqueIndex()
    val fullName = varchar("full_name", 120)
    val passwordHash = varchar("password_hash", 80)
    val gender = varchar("gender", 1).default("M")
    val phone = varchar("phone", 24).nullable()
    val photoPath = varchar("photo_path", 300).nullable()
    /**
     * Stored as an integer that defaults to 1 on insert, not as a boolean column.
     */
    val isActive = integer("is_active").default(1)
    override val primaryKey = PrimaryKey(id)
}
