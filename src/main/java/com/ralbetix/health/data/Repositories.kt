/*
 * Looks up one patient or staff row by id with Exposed and returns display text, or a fixed
 * placeholder when nothing matches; callers must already be inside a transaction.
 */
package com.ralbetix.health.data

import com.ralbetix.health.core.db.Patients
import com.ralbetix.health.core.db.Users
import org.jetbrains.exposed.sql.select

/**
 * Only the first matching row is used; names are joined with one space.
 */
fun patientDisplayName(patientId: String): String =
    Patients.select { Patients.id eq patientId }.firstOrNull()
        ?.let { "${it[Patients.firstName]} ${it[Patients.lastName]}" } ?: "Unknown patient"

fun patientNumberOf(patientId: String): String =
    Patients.select { Patients.id eq patientId }.firstOrNull()
        ?.get(Patients.patientNumber) ?: "\u2014"

fun userDisplayName(userId: String): String =
    Users.select { Users.id eq userId }.firstOrNull()
        ?.get(Users.fullName) ?: "Unknown staff"
