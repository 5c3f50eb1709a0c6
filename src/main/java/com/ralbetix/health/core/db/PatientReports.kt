/*
 * Exposed table of titled free-text reports about a patient, each written by a user in Users.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object PatientReports : Table("patient_reports") {
    val id = varchar("id", 36)
    val patientId = varchar("patient_id", 36) references Patients.id
    val authorId = varchar("author_id", 36) references Users.id
    val title = varchar("title", 160)
    val body = text("body")
    val createdAt = varchar("created_at", 32)
    /**
     * Rows inserted without a value get 0.
     */
    val syncStatus = integer("sync_status").default(0)
    override val primaryKey = PrimaryKey(id)
}
