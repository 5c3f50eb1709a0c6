/*
 * Carries only the count of patients an import added.
 */
package com.ralbetix.health.core.importer

data class PatientCommitResult(
    val imported: Int
)
