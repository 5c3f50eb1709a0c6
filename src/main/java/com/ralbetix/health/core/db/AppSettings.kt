/*
 * Exposed mapping of app_settings, holding one text value per key, which is the primary key.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object AppSettings : Table("app_settings") {
    val key = varchar("key", 80)
    val value = text("value")
    val updatedAt = varchar("updated_at", 32)

    override val primaryKey = PrimaryKey(key)
}
