/*
 * Exposed table of a patient's recorded medications. A row can hold a drug name as plain text even
 * when no drug id is set.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object PatientMedications : Table("patient_medications") {
    val id = varchar("id", 36)
    val patientId = varchar("patient_id", 36) references Patients.id
    /**
     * Nullable and without a foreign key, unlike patientId.
     */
    val drugId = varchar("drug_id", 36).nullable()
    val drugNameRaw = varchar("drug_name_raw", 200)
    val notes = varchar("notes", 300).nullable()
    // Stored in the "source" column.
    val sourceType = varchar("source", 20).default("import")
    val recordedAt = varchar("recorded_at", 32)
    override val primaryKey = PrimaryKey(id)
}
