/*
 * Exposed mapping of appointments, each referencing a patient and the creating user, with
 * timestamps stored as strings.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object Appointments : Table("appointments") {
    val id = varchar("id", 36)
    val patientId = varchar("patient_id", 36).references(Patients.id)
    val scheduledAt = varchar("scheduled_at", 32)
    val reason = varchar("reason", 200).nullable()
    /**
     * An insert that omits status gets booked.
     */
    val status = varchar("status", 16).default("booked")
    val createdBy = varchar("created_by", 36).references(Users.id)
    val createdAt = varchar("created_at", 32)
    /**
     * An insert that omits it stores 0.
     */
    val syncStatus = integer("sync_status").default(0)
    override val primaryKey = PrimaryKey(id)
}
