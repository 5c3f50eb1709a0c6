package com.ralbetix.health.data

/** Drug, dose, frequency, optional duration and quantity of one prescription line. */
data class PrescriptionDraft(
    val drugId: String,
    val dose: String,
    val frequency: String,
    val durationDays: Int?,
    val quantity: Int,
)
