/*
 * Stores and reads back clinical encounter records through Exposed, and each public method runs
 * its own transaction on Db.connection. start creates the encounter row and returns its id, which
 * keys every later call: drafts overwrite the four note columns, finalize stamps finalizedAt, and
 * vitals, diagnoses and prescriptions go into their own tables linked by that id. Reads rebuild
 * value objects from rows and turn absent note text into empty strings. start, finalize and
 * savePrescription also call Db.audit with the acting user inside the same transaction.
 */
package com.ralbetix.health.data

import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.db.Diagnoses
import com.ralbetix.health.core.db.Drugs
import com.ralbetix.health.core.db.Encounters
import com.ralbetix.health.core.db.PrescriptionItems
import com.ralbetix.health.core.db.Prescriptions
import com.ralbetix.health.core.db.Vitals
import java.util.UUID
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

/**
 * Clinician-side encounter documentation: SOAP notes, diagnoses, vitals, and
 * prescriptions with dosing.
 */
object EncounterRepository {

    /**
     * Generates a random UUID string as the encounter id and returns it after the insert and the
     * audit call. queueEntryId may be null.
     */
    fun start(actorUserId: String, patientId: String, queueEntryId: String?): String = transaction(Db.connection) {
        val id = UUID.randomUUID().toString()
        Encounters.insert {
            it[Encounters.id] = id
            it[Encounters.patientId] = patientId
            it[clinicianId] = actorUserId
            it[Encounters.queueEntryId] = queueEntryId
            it[startedAt] = Db.now()
        }
        Db.audit(actorUserId, "encounter.start", "encounter", id)
        id
    }

    /**
     * Returns null when no row matches. Otherwise it builds an Encounter, resolves the patient's
     * display name through patientDisplayName, and maps null note columns to "".
     */
    fun get(encounterId: String): Encounter? = transaction(Db.connection) {
        Encounters.select { Encounters.id eq encounterId }.firstOrNull()?.let {
            Encounter(
                it[Encounters.id], it[Encounters.patientId],
                patientDisplayName(it[Encounters.patientId]),
                it[Encounters.queueEntryId], it[Encounters.startedAt], it[Encounters.finalizedAt],
                it[Encounters.subjective].orEmpty(), it[Encounters.objective].orEmpty(),
                it[Encounters.assessment].orEmpty(), it[Encounters.plan].orEmpty(),
            )
        }
    }

    /**
     * Writes all four note columns together, so callers must pass the full current text of each
     * section, not only the changed ones. An unknown id updates zero rows and raises no error.
     */
    fun saveDraft(encounterId: String, subjective: String, objective: String, assessment: String, plan: String) {
        transaction(Db.connection) {
            Encounters.update({ Encounters.id eq encounterId }) {
                it[Encounters.subjective] = subjective
                it[Encounters.objective] = objective
                it[Encounters.assessment] = assessment
                it[Encounters.plan] = plan
            }
        }
    }

    /**
     * Sets finalizedAt to the current time on every call, so a repeated call replaces the earlier
     * timestamp.
     */
    fun finalize(actorUserId: String, encounterId: String) {
        transaction(Db.connection) {
            Encounters.update({ Encounters.id eq encounterId }) { it[finalizedAt] = Db.now() }
            Db.audit(actorUserId, "encounter.finalize", "encounter", encounterId)
        }
    }

    /**
     * Each call inserts a new Vitals row instead of replacing one. This keeps a per-encounter
     * history that latestVitals reads from.
     */
    fun saveVitals(actorUserId: String, encounterId: String, v: EncounterVitals) {
        transaction(Db.connection) {
            val id = UUID.randomUUID().toString()
            Vitals.insert {
                it[Vitals.id] = id
                it[Vitals.encounterId] = encounterId
                it[recordedBy] = actorUserId
                it[recordedAt] = Db.now()
                it[tempC] = v.tempC
                it[pulseBpm] = v.pulseBpm
                it[bpSystolic] = v.bpSystolic
                it[bpDiastolic] = v.bpDiastolic
                it[spo2Pct] = v.spo2Pct
                it[weightKg] = v.weightKg
            }
        }
    }

    /**
     * Sorts by recordedAt descending and takes the first row, so of two readings the one with the
     * later recordedAt is returned. Returns null if no vitals were recorded.
     */
    fun latestVitals(encounterId: String): EncounterVitals? = transaction(Db.connection) {
        Vitals.select { Vitals.encounterId eq encounterId }
            .orderBy(Vitals.recordedAt, SortOrder.DESC)
            .firstOrNull()?.let {
                EncounterVitals(
                    it[Vitals.tempC], it[Vitals.pulseBpm], it[Vitals.bpSystolic],
                    it[Vitals.bpDiastolic], it[Vitals.spo2Pct], it[Vitals.weightKg],
                )
            }
    }

    /**
     * Inserts a row with a fresh id. Nothing here stops the same code from being added twice to
     * one encounter.
     */
    fun addDiagnosis(encounterId: String, code: String, description: String) {
        transaction(Db.connection) {
            Diagnoses.insert {
                it[id] = UUID.randomUUID().toString()
                it[Diagnoses.encounterId] = encounterId
                it[icd10Code] = code
                it[Diagnoses.description] = description
            }
        }
    }

    /**
     * Deletes by diagnosis id alone, without checking which encounter the diagnosis belongs to. A
     * missing id deletes nothing.
     */
    fun removeDiagnosis(diagnosisId: String) {
        transaction(Db.connection) {
            Diagnoses.deleteWhere { Diagnoses.id eq diagnosisId }
        }
    }

    /**
     * Returns rows in whatever order the database yields, since no ordering is applied.
     */
    fun listDiagnoses(encounterId: String): List<EncounterDiagnosis> = transaction(Db.connection) {
        Diagnoses.select { Diagnoses.encounterId eq encounterId }
            .map { EncounterDiagnosis(it[Diagnoses.id], it[Diagnoses.icd10Code], it[Diagnoses.description]) }
    }

    /**
     * Creates one prescription header plus its line items with explicit
     * structured dosing (dose/frequency/duration/quantity) — see
     * [PrescriptionDraft]. No-op if [items] is empty.
     */
    fun savePrescription(actorUserId: String, encounterId: String, patientId: String, items: List<PrescriptionDraft>) {
        // Returns before opening a transaction, so an empty list writes no header and no audit
        // entry.
        if (items.isEmpty()) return
        transaction(Db.connection) {
            val prescriptionId = UUID.randomUUID().toString()
            Prescriptions.insert {
                it[id] = prescriptionId
                it[Prescriptions.encounterId] = encounterId
                it[Prescriptions.patientId] = patientId
                it[prescriberId] = actorUserId
                it[createdAt] = Db.now()
            }
            // Every item points at the header id generated above. Because all inserts share one
            // transaction, an exception on any item rolls back the whole prescription.
            items.forEach { item ->
                PrescriptionItems.insert {
                    it[id] = UUID.randomUUID().toString()
                    it[PrescriptionItems.prescriptionId] = prescriptionId
                    it[drugId] = item.drugId
                    it[dose] = item.dose
                    it[frequency] = item.frequency
                    it[durationDays] = item.durationDays
                    it[quantity] = item.quantity
                }
            }
            Db.audit(actorUserId, "prescription.create", "prescription", prescriptionId)
        }
    }

    /** Lists every prescription line item on an encounter, resolved to drug names. */
    fun listPrescriptionLines(encounterId: String): List<PrescriptionLine> = transaction(Db.connection) {
        val prescriptionIds = Prescriptions.select { Prescriptions.encounterId eq encounterId }
            .map { it[Prescriptions.id] }
        // Returns early when the encounter has no prescriptions, which skips the drug table read
        // and avoids an empty IN list.
        if (prescriptionIds.isEmpty()) return@transaction emptyList()

        // Loads the whole drug table into a map once, so each item resolves its name by lookup
        // instead of a query per row.
        val drugNameById = Drugs.selectAll().associate { it[Drugs.id] to it[Drugs.name] }
        PrescriptionItems.select { PrescriptionItems.prescriptionId inList prescriptionIds }
            .map {
                // A drugId with no matching Drugs row yields "Unknown drug" instead of failing.
                // The line carries dose, frequency and quantity but not durationDays.
                PrescriptionLine(
                    drugName = drugNameById[it[PrescriptionItems.drugId]] ?: "Unknown drug",
                    dose = it[PrescriptionItems.dose],
                    frequency = it[PrescriptionItems.frequency],
                    quantity = it[PrescriptionItems.quantity],
                )
            }
    }
}
