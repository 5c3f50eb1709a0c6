package com.ralbetix.health.core.importer

/** Result of parsing a patient-list workbook. */
data class PatientParseResult(
    val rows: List<ParsedPatientRow>,
    val skipped: List<String>,
    val fatalError: String?
)
