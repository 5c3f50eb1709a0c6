package com.ralbetix.health.data

/** A report about a patient. */
data class PatientReport(
    val id: String,
    val patientId: String,
    val patientName: String,
    val patientNumber: String,
    val title: String,
    val body: String,
    val authorName: String,
    val createdAt: String,
)
