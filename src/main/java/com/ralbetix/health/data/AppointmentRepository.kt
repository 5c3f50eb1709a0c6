/*
 * Reads and writes appointment rows through Exposed, opening a transaction on Db.connection per
 * call. Reads map each row to Appointment with a patient name lookup, listToday narrows list to
 * today's booked rows, and each write also records an audit entry.
 */
package com.ralbetix.health.data

import com.ralbetix.health.core.db.Appointments
import com.ralbetix.health.core.db.Db
import java.time.LocalDate
import java.util.UUID
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.andWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

object AppointmentRepository {

    /**
     * A non-null datePrefix matches scheduledAt as text by prefix, so a day string selects every
     * time on that day; results are sorted newest first as text and capped at 200.
     */
    fun list(datePrefix: String? = null): List<Appointment> = transaction(Db.connection) {
        Appointments
            .selectAll()
            .apply { if (datePrefix != null) andWhere { Appointments.scheduledAt like "$datePrefix%" } }
            .orderBy(Appointments.scheduledAt, SortOrder.DESC)
            .limit(200)
            .map {
                // patientDisplayName runs once per returned row, inside this transaction.
                Appointment(
                    id = it[Appointments.id],
                    patientId = it[Appointments.patientId],
                    patientName = patientDisplayName(it[Appointments.patientId]),
                    scheduledAt = it[Appointments.scheduledAt],
                    reason = it[Appointments.reason],
                    status = it[Appointments.status],
                )
            }
    }

    fun listToday(): List<Appointment> {
        // LocalDate.now() uses the system default zone and prints as yyyy-MM-dd.
        val today = LocalDate.now().toString()
        // Only today's rows are fetched, so later bookings can't push them past list()'s 200-row cap.
        return list(today).filter { it.status == "booked" }
    }

    /**
     * Runs the full query and filter again rather than a count query.
     */
    fun countToday(): Int = listToday().size

    fun create(actorUserId: String, patientId: String, scheduledAt: String, reason: String?) {
        transaction(Db.connection) {
            val id = UUID.randomUUID().toString()
            Appointments.insert {
                it[Appointments.id] = id
                it[Appointments.patientId] = patientId
                it[Appointments.scheduledAt] = scheduledAt
                // Blank or whitespace-only reasons are stored as null.
                it[Appointments.reason] = reason?.ifBlank { null }
                it[Appointments.createdBy] = actorUserId
                it[Appointments.createdAt] = Db.now()
            }
            // The audit write shares the transaction, so it commits or rolls back with the insert;
            // its detail is scheduledAt wrapped in double quotes.
            Db.audit(actorUserId, "appointment.create", "appointment", id, "\"$scheduledAt\"")
        }
    }

    fun setStatus(actorUserId: String, appointmentId: String, status: String) {
        transaction(Db.connection) {
            Appointments.update({ Appointments.id eq appointmentId }) { it[Appointments.status] = status }
            // The action name carries the status, so "cancelled" is logged as
            // appointment.cancelled.
            Db.audit(actorUserId, "appointment.$status", "appointment", appointmentId)
        }
    }
}
