/*
 * Maps the drugs table: a name, an optional form and strength, a long price, a reorder level,
 * creation text, and a sync status, with price, reorder level and sync status all defaulting to
 * zero.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object Drugs : Table("drugs") {
    val id = varchar("id", 36)
    val name = varchar("name", 120)
    val form = varchar("form", 60).nullable()
    val strength = varchar("strength", 40).nullable()
    val price = long("price").default(0L)
    val reorderLevel = integer("reorder_level").default(0)
    val createdAt = varchar("created_at", 32)
    val syncStatus = integer("sync_status").default(0)
    override val primaryKey = PrimaryKey(id)
}
