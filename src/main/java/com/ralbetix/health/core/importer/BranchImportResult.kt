package com.ralbetix.health.core.importer

/** Final counts for one branch batch commit. */
data class BranchImportResult(
    val patientsImported: Int,
    val medicinesImported: Int,
    val medicinesSkippedDuplicate: Int,
    val medicationLinksLinked: Int,
    val medicationLinksUnmatched: Int,
)
