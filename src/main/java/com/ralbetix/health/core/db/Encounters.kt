/*
 * Exposed table for clinical encounters, keyed by a 36-character id and tied by foreign keys to a
 * patient and to a clinician in Users. Its timestamps are stored as text.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object Encounters : Table("encounters") {
    val id = varchar("id", 36)
    val patientId = varchar("patient_id", 36) references Patients.id
    val clinicianId = varchar("clinician_id", 36) references Users.id
    val queueEntryId = varchar("queue_entry_id", 36).nullable()
    val startedAt = varchar("started_at", 32)
    val finalizedAt = varchar("finalized_at", 32).nullable()
    /**
     * Each of these four note columns is unbounded text and may be null.
     */
    val subjective = text("subjective").nullable()
    val objective = text("objective").nullable()
    val assessment = text("assessment").nullable()
    val plan = text("plan").nullable()
    override val primaryKey = PrimaryKey(id)
}
