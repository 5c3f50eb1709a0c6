/*
 * Exposed table of prescriptions, each linked to an encounter, a patient and a prescriber in
 * Users. Their drug lines live in PrescriptionItems.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object Prescriptions : Table("prescriptions") {
    val id = varchar("id", 36)
    val encounterId = varchar("encounter_id", 36) references Encounters.id
    val patientId = varchar("patient_id", 36) references Patients.id
    val prescriberId = varchar("prescriber_id", 36) references Users.id
    val createdAt = varchar("created_at", 32)
    override val primaryKey = PrimaryKey(id)
}
