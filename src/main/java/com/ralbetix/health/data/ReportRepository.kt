/*
 * Stores and lists free-text reports about patients. create writes one report and its audit entry
 * in a single transaction. list returns at most the 200 newest reports, each enriched with patient
 * and author details looked up by id.
 */
package com.ralbetix.health.data

import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.db.PatientReports
import java.util.UUID
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.insert

object ReportRepository {

    /**
     * Newest first by createdAt. Each of the up to 200 rows triggers further calls to
     * patientDisplayName, patientNumberOf and userDisplayName, all inside this one transaction.
     */
    fun list(): List<PatientReport> = transaction(Db.connection) {
        PatientReports.selectAll()
            .orderBy(PatientReports.createdAt, SortOrder.DESC)
            .limit(200)
            .map {
                PatientReport(
                    id = it[PatientReports.id],
                    patientId = it[PatientReports.patientId],
                    patientName = patientDisplayName(it[PatientReports.patientId]),
                    patientNumber = patientNumberOf(it[PatientReports.patientId]),
                    title = it[PatientReports.title],
                    body = it[PatientReports.body],
                    authorName = userDisplayName(it[PatientReports.authorId]),
                    createdAt = it[PatientReports.createdAt],
                )
            }
    }

    fun create(actorUserId: String, patientId: String, title: String, body: String) = transaction(Db.connection) {
        val id = UUID.randomUUID().toString()
        PatientReports.insert {
            it[PatientReports.id] = id
            it[PatientReports.patientId] = patientId
            it[authorId] = actorUserId
            // Title and body are stored trimmed, and the audit detail quotes the same trimmed
            // title, so a title of "  Lab  " is stored and audited as "Lab".
            it[PatientReports.title] = title.trim()
            it[PatientReports.body] = body.trim()
            it[createdAt] = Db.now()
        }
        Db.audit(actorUserId, "report.create", "patient_report", id, "\"${title.trim()}\"")
    }
}
