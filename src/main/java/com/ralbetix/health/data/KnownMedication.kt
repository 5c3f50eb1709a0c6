package com.ralbetix.health.data

/**
 * A medication the patient is already known to take.
 */
data class KnownMedication(
    val id: String,
    val drugName: String,
    val notes: String?,
    val source: String,
    val recordedAt: String,
)
