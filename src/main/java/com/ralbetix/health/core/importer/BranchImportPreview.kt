package com.ralbetix.health.core.importer

/**
 * Classified preview of the branch-backup workbook.
 * Holds the classified sheets and the parsed patient, medicine and medication-link content.
 */
data class BranchImportPreview(
    val sheets: List<ClassifiedSheet>,
    val patients: PatientParseResult?,
    val medicines: ParseResult?,
    val medicationLinks: List<MedicationLinkRow>,
    /** Non-null when the batch can't be committed. */
    val fatalError: String?,
)
