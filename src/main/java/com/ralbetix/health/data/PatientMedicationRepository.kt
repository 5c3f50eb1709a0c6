/*
 * Reads and writes a patient's known medications in the PatientMedications table through Exposed,
 * each call in its own transaction on Db.connection. Reads return rows newest first; writes add
 * one row stamped with Db.now().
 */
package com.ralbetix.health.data

import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.db.PatientMedications
import java.util.UUID
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction

object PatientMedicationRepository {

    /**
     * Returns an empty list when the patient has no rows.
     */
    fun listForPatient(patientId: String): List<KnownMedication> = transaction(Db.connection) {
        PatientMedications.select { PatientMedications.patientId eq patientId }
            .orderBy(PatientMedications.recordedAt, SortOrder.DESC)
            .map {
                // drugId is stored but not read back into KnownMedication.
                KnownMedication(
                    id = it[PatientMedications.id],
                    drugName = it[PatientMedications.drugNameRaw],
                    notes = it[PatientMedications.notes],
                    source = it[PatientMedications.sourceType],
                    recordedAt = it[PatientMedications.recordedAt],
                )
            }
    }

    /**
     * drugId is nullable for when only the raw name is known, and source defaults to import.
     */
    fun add(patientId: String, drugId: String?, drugNameRaw: String, notes: String? = null, source: String = "import"): Unit = transaction(Db.connection) {
        PatientMedications.insert {
            // A fresh random UUID per call, so repeating a call with the same values adds a
            // duplicate row.
            it[id] = UUID.randomUUID().toString()
            it[PatientMedications.patientId] = patientId
            it[PatientMedications.drugId] = drugId
            it[PatientMedications.drugNameRaw] = drugNameRaw
            it[PatientMedications.notes] = notes
            it[PatientMedications.sourceType] = source
            it[recordedAt] = Db.now()
        }
    }
}
