/*
 * Exposed mapping of branches, keyed by id, with timestamps stored as text.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object Branches : Table("branches") {
    val id = varchar("id", 36)
    val name = varchar("name", 120)
    /**
     * The unique index rejects a second branch with the same code.
     */
    val code = varchar("code", 16).uniqueIndex()
    val createdAt = varchar("created_at", 32)
    val updatedAt = varchar("updated_at", 32)

    override val primaryKey = PrimaryKey(id)
}
