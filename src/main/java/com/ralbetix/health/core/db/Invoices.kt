/*
 * Exposed table for invoices, each tied to a patient and to the user who created it. The id is the
 * primary key, and the invoice number is also unique.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object Invoices : Table("invoices") {
    val id = varchar("id", 36)
    val invoiceNumber = varchar("invoice_number", 32).uniqueIndex()
    val patientId = varchar("patient_id", 36) references Patients.id
    val description = varchar("description", 240)
    /**
     * A 64-bit integer column, so no fractional part is stored.
     */
    val amount = long("amount")
    /**
     * Rows inserted without a status get "unpaid".
     */
    val status = varchar("status", 12).default("unpaid")
    val createdBy = varchar("created_by", 36) references Users.id
    val createdAt = varchar("created_at", 32)
    val paidAt = varchar("paid_at", 32).nullable()
    /**
     * Rows inserted without a value get 0.
     */
    val syncStatus = integer("sync_status").default(0)
    override val primaryKey = PrimaryKey(id)
}
