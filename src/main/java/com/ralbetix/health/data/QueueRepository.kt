/*
 * Keeps a daily patient queue in the database: a check-in takes the next number for the current
 * local date, later calls move an entry between status values, and reads cover only entries whose
 * check-in text starts with today's date. Each public method runs in its own transaction on
 * Db.connection. Each write records an audit entry inside that same transaction, so the change and
 * its audit line commit together.
 */
package com.ralbetix.health.data

import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.db.Patients
import com.ralbetix.health.core.db.QueueEntries
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.update

object QueueRepository {

    /**
     * Selects today's entries by text prefix; this works because checkedInAt is written to start
     * with the same yyyy-MM-dd form that LocalDate.toString() gives, both taken from the system's
     * default zone. Each row then costs one more patient query within this transaction.
     */
    fun listToday(): List<QueueEntry> = transaction(Db.connection) {
        val today = LocalDate.now().toString()
        QueueEntries.select { QueueEntries.checkedInAt like "$today%" }
            .orderBy(QueueEntries.queueNumber, SortOrder.ASC)
            .mapNotNull { r ->
                // Entries whose patient no longer exists are skipped
                val p = patientDisplayRow(r[QueueEntries.patientId]) ?: return@mapNotNull null
                QueueEntry(
                    id = r[QueueEntries.id],
                    patientId = r[QueueEntries.patientId],
                    patientName = p.first,
                    patientGender = p.second,
                    patientPhotoPath = p.third,
                    queueNumber = r[QueueEntries.queueNumber],
                    priority = r[QueueEntries.priority],
                    status = r[QueueEntries.status],
                    checkedInAt = r[QueueEntries.checkedInAt],
                )
            }
    }

    /**
     * Counts only entries with status "waiting" among today's; Exposed's count gives a Long,
     * narrowed to Int here.
     */
    fun waitingCount(): Int = transaction(Db.connection) {
        val today = LocalDate.now().toString()
        QueueEntries.select {
            (QueueEntries.checkedInAt like "$today%") and (QueueEntries.status eq "waiting")
        }.count().toInt()
    }

    fun checkIn(actorUserId: String, patientId: String, priority: String) = transaction(Db.connection) {
        val today = LocalDate.now().toString()
        val count = QueueEntries.select { QueueEntries.checkedInAt like "$today%" }.count()
        // Queue numbers restart every day
        val number = (count + 1).toInt()
        val id = UUID.randomUUID().toString()
        // Status is not set here, so a new entry's status comes from the table definition.
        QueueEntries.insert {
            it[QueueEntries.id] = id
            it[QueueEntries.patientId] = patientId
            it[queueNumber] = number
            it[QueueEntries.priority] = priority
            // Local time with its offset, so the text starts with the local date (at most 29 characters)
            it[checkedInAt] = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS))
        }
        // The audit detail is the queue number in quotes, such as "#6".
        Db.audit(actorUserId, "queue.checkin", "queue_entry", id, "\"#$number\"")
    }

    /**
     * Matches by id alone, whatever the entry's current status, and stamps calledAt from Db.now().
     */
    fun call(actorUserId: String, queueEntryId: String) = transaction(Db.connection) {
        QueueEntries.update({ QueueEntries.id eq queueEntryId }) {
            it[status] = "in_consultation"
            it[calledAt] = Db.now()
        }
        Db.audit(actorUserId, "queue.call", "queue_entry", queueEntryId)
    }

    fun complete(actorUserId: String, queueEntryId: String) = transaction(Db.connection) {
        QueueEntries.update({ QueueEntries.id eq queueEntryId }) {
            it[status] = "done"
            it[completedAt] = Db.now()
        }
        Db.audit(actorUserId, "queue.complete", "queue_entry", queueEntryId)
    }

    /**
     * Unlike call and complete, no timestamp is stored for leaving; only the status changes.
     */
    fun markLeft(actorUserId: String, queueEntryId: String) = transaction(Db.connection) {
        QueueEntries.update({ QueueEntries.id eq queueEntryId }) { it[status] = "left" }
        Db.audit(actorUserId, "queue.left", "queue_entry", queueEntryId)
    }

    /**
     * Runs inside the caller's transaction. Returns first and last name joined by a space, the sex
     * column and the optional photo path, or null when no patient row has that id.
     */
    private fun patientDisplayRow(patientId: String): Triple<String, String, String?>? =
        Patients.select { Patients.id eq patientId }.firstOrNull()?.let {
            Triple("${it[Patients.firstName]} ${it[Patients.lastName]}", it[Patients.sex], it[Patients.photoPath])
        }
}
