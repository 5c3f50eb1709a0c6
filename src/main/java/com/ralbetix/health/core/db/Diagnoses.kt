/*
 * Maps the diagnoses table, where each row ties an ICD-10 code and description to one encounter,
 * with is_primary as an integer flag defaulting to 0.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object Diagnoses : Table("diagnoses") {
    val id = varchar("id", 36)
    val encounterId = varchar("encounter_id", 36).references(Encounters.id)
    val icd10Code = varchar("icd10_code", 10)
    val description = varchar("description", 160)
    val isPrimary = integer("is_primary").default(0)
    override val primaryKey = PrimaryKey(id)
}
