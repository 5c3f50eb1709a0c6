/*
 * Exposed lookup table of codes and their descriptions, keyed by the code itself.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object Icd10Codes : Table("icd10_codes") {
    val code = varchar("code", 10)
    val description = varchar("description", 160)
    override val primaryKey = PrimaryKey(code)
}
