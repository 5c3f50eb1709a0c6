/*
 * Exposed mapping of the queue_entries table, linking each row to a patient by foreign key, with
 * timestamps stored as text.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object QueueEntries : Table("queue_entries") {
    val id = varchar("id", 36)
    val patientId = varchar("patient_id", 36).references(Patients.id)
    val queueNumber = integer("queue_number")
    val priority = varchar("priority", 10).default("normal")
    val status = varchar("status", 20).default("waiting")
    val checkedInAt = varchar("checked_in_at", 32)
    /**
     * Nullable with no default, so a row can be inserted with this and the completion timestamp
     * left empty.
     */
    val calledAt = varchar("called_at", 32).nullable()
    val completedAt = varchar("completed_at", 32).nullable()
    override val primaryKey = PrimaryKey(id)
}
