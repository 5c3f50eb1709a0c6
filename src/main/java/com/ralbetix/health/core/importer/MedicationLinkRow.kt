package com.ralbetix.health.core.importer

/**
 * One row of a branch backup's medication-link sheet: patient name, drug name and optional notes.
 */
data class MedicationLinkRow(
    val rowNumber: Int,
    val patientName: String,
    val drugName: String,
    val notes: String?,
)
