/*
 * Exposed table of the lines of a prescription, each naming a drug from Drugs with its dose,
 * frequency and quantity.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object PrescriptionItems : Table("prescription_items") {
    val id = varchar("id", 36)
    val prescriptionId = varchar("prescription_id", 36) references Prescriptions.id
    val drugId = varchar("drug_id", 36) references Drugs.id
    val dose = varchar("dose", 60)
    val frequency = varchar("frequency", 60)
    /**
     * Nullable, while quantity is required.
     */
    val durationDays = integer("duration_days").nullable()
    val quantity = integer("quantity")
    override val primaryKey = PrimaryKey(id)
}
