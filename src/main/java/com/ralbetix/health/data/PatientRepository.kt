package com.ralbetix.health.data

import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.db.Patients
import java.time.Year
import java.util.UUID
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.lowerCase
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.stringLiteral
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

/** Patient records: search, registration, updates and deletion. */
object PatientRepository {

    fun search(query: String, limit: Int = 100): List<Patient> = transaction(Db.connection) {
        val base = Patients.selectAll()
        val result = if (query.isBlank()) base else {
            // The query is trimmed, lower-cased and wrapped in % for a substring match, so " Ann "
            // becomes "%ann%".
            val q = "%${query.trim().lowercase()}%"
            // Names (each alone, or first and last together) and patient number are matched
            // case-insensitively by lower-casing the column.
            Patients.selectAll().where {
                (Patients.firstName.lowerCase() like q) or
                    (Patients.lastName.lowerCase() like q) or
                    (concat(Patients.firstName, stringLiteral(" "), Patients.lastName).lowerCase() like q) or
                    (Patients.patientNumber.lowerCase() like q) or
                    (Patients.phone like q)
            }
        }
        // Newest registrations come first, capped at limit rows. A blank query returns the most
        // recent patients.
        result.orderBy(Patients.createdAt, SortOrder.DESC)
            .limit(limit)
            .map { it.toPatient() }
    }

    fun count(): Long = transaction(Db.connection) { Patients.selectAll().count() }

    fun register(
        actorUserId: String,
        firstName: String,
        lastName: String,
        sex: String,
        dateOfBirth: String?,
        phone: String?,
        district: String?,
    ): Patient = transaction(Db.connection) {
        val id = UUID.randomUUID().toString()
        val number = nextPatientNumber()
        // createdAt and updatedAt receive the same timestamp.
        val ts = Db.now()
        Patients.insert {
            it[Patients.id] = id
            it[branchId] = Db.MAIN_BRANCH
            it[patientNumber] = number
            it[Patients.firstName] = firstName.trim()
            it[Patients.lastName] = lastName.trim()
            it[Patients.sex] = sex
            // Blank optional fields are stored as null, and null passes through unchanged.
            it[Patients.dateOfBirth] = dateOfBirth?.ifBlank { null }
            it[Patients.phone] = phone?.ifBlank { null }
            it[Patients.district] = district?.ifBlank { null }
            it[Patients.photoPath] = null
            it[createdAt] = ts
            it[updatedAt] = ts
            it[syncStatus] = 0
        }
        // The detail is wrapped in literal double quotes and uses the names as given, before
        // trimming.
        Db.audit(actorUserId, "patient.create", "patient", id, """"$number $firstName $lastName"""")
        Patient(
            id, number, firstName.trim(), lastName.trim(), sex,
            dateOfBirth?.ifBlank { null }, phone?.ifBlank { null }, district?.ifBlank { null }, null,
        )
    }

    /** Updates demographics; photoPath is overwritten with the given value, null included. */
    fun update(
        actorUserId: String,
        patientId: String,
        firstName: String,
        lastName: String,
        sex: String,
        dateOfBirth: String?,
        phone: String?,
        district: String?,
        photoPath: String?,
    ) = transaction(Db.connection) {
        // If no row has this id, nothing changes, but the audit entry is still written.
        Patients.update({ Patients.id eq patientId }) {
            it[Patients.firstName] = firstName.trim()
            it[Patients.lastName] = lastName.trim()
            it[Patients.sex] = sex
            it[Patients.dateOfBirth] = dateOfBirth?.ifBlank { null }
            it[Patients.phone] = phone?.ifBlank { null }
            it[Patients.district] = district?.ifBlank { null }
            it[Patients.photoPath] = photoPath
            it[Patients.updatedAt] = Db.now()
            it[syncStatus] = 0
        }
        Db.audit(actorUserId, "patient.update", "patient", patientId, """"${firstName.trim()} ${lastName.trim()}"""")
    }

    /** Deletes a patient, writing the audit entry first. */
    fun delete(actorUserId: String, patientId: String, patientLabel: String): Unit = transaction(Db.connection) {
        // The audit entry and the delete share one transaction, so an exception in either rolls
        // back both.
        Db.audit(actorUserId, "patient.delete", "patient", patientId, """"$patientLabel"""")
        Patients.deleteWhere { Patients.id eq patientId }
    }

    /** Next patient number for this calendar year: "MAIN-<year>-" followed by a six-digit sequence. */
    private fun nextPatientNumber(): String {
        val year = Year.now().value
        val prefix = "MAIN-$year-"
        // Follows the highest number carrying this year's prefix (a count would repeat a number
        // once a patient is deleted). It runs inside the caller's transaction, so it must only be
        // called from within one, as register does.
        val lastThisYear = Patients.selectAll().where {
            Patients.patientNumber like "$prefix%"
        }.orderBy(Patients.patientNumber, SortOrder.DESC).limit(1).firstOrNull()?.get(Patients.patientNumber)
        // Zero-padded to six digits: with "000041" the highest issued this year, the result is the
        // prefix followed by "000042".
        return prefix + "%06d".format((lastThisYear?.removePrefix(prefix)?.toLong() ?: 0) + 1)
    }

    private fun ResultRow.toPatient() = Patient(
        id = this[Patients.id],
        number = this[Patients.patientNumber],
        firstName = this[Patients.firstName],
        lastName = this[Patients.lastName],
        sex = this[Patients.sex],
        dateOfBirth = this[Patients.dateOfBirth],
        phone = this[Patients.phone],
        district = this[Patients.district],
        photoPath = this[Patients.photoPath],
    )
}
