/*
 * Reads and writes invoice rows, running each operation in its own transaction on Db.connection.
 * create derives a sequential number for the current year from how many existing numbers carry
 * that year's prefix, then inserts the row and writes an audit entry. markPaid sets the status and
 * payment time and also writes an audit entry. list and countUnpaid only read.
 */
package com.ralbetix.health.data

import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.db.Invoices
import java.time.Year
import java.util.UUID
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

object InvoiceRepository {

    /**
     * Returns the 200 newest invoices and resolves the patient name and number for each row
     * through separate helper calls.
     */
    fun list(): List<Bill> = transaction(Db.connection) {
        Invoices.selectAll().orderBy(Invoices.createdAt, SortOrder.DESC).limit(200).map { row ->
            Bill(
                id = row[Invoices.id],
                number = row[Invoices.invoiceNumber],
                patientId = row[Invoices.patientId],
                patientName = patientDisplayName(row[Invoices.patientId]),
                patientNumber = patientNumberOf(row[Invoices.patientId]),
                description = row[Invoices.description],
                amount = row[Invoices.amount],
                status = row[Invoices.status],
                createdAt = row[Invoices.createdAt],
            )
        }
    }

    /**
     * Counts rows whose status is exactly "unpaid" and narrows the database's Long count to Int.
     */
    fun countUnpaid(): Int = transaction(Db.connection) {
        Invoices.select { Invoices.status eq "unpaid" }.count().toInt()
    }

    fun create(actorUserId: String, patientId: String, description: String, amount: Long): Unit =
        transaction(Db.connection) {
            val id = UUID.randomUUID().toString()
            val year = Year.now().value
            // Invoice numbers are sequential within the current year.
            val seq = Invoices.select { Invoices.invoiceNumber like "INV-$year-%" }.count() + 1
            // If 41 numbers already carry this year's prefix, seq is 42 and the number becomes
            // INV-<year>-00042. The format pads to five digits, and longer sequence values print
            // wider.
            val number = "INV-$year-${"%05d".format(seq)}"
            Invoices.insert {
                it[Invoices.id] = id
                it[Invoices.invoiceNumber] = number
                it[Invoices.patientId] = patientId
                it[Invoices.description] = description.trim()
                it[Invoices.amount] = amount
                it[Invoices.createdBy] = actorUserId
                it[Invoices.createdAt] = Db.now()
            }
            // The audit detail is a quoted string of the invoice number and amount, written in the
            // same transaction as the insert.
            Db.audit(actorUserId, "invoice.create", "invoice", id, "\"$number UGX $amount\"")
        }

    fun markPaid(actorUserId: String, invoiceId: String): Unit = transaction(Db.connection) {
        Invoices.update({ Invoices.id eq invoiceId }) {
            it[status] = "paid"
            it[paidAt] = Db.now()
        }
        // The audit entry is written in the same transaction as the status update.
        Db.audit(actorUserId, "invoice.paid", "invoice", invoiceId)
    }
}
