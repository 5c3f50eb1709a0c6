/*
 * Exposed mapping of the roles table, where the unique index on the name column keeps role names
 * unique.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object Roles : Table("roles") {
    val id = varchar("id", 36)
    val name = varchar("name", 60).uniqueIndex()
    val isSystem = integer("is_system").default(0)
    override val primaryKey = PrimaryKey(id)
}
