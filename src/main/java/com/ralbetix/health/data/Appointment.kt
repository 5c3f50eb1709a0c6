/*
 * Holds one appointment row plus the patient's display name for listing.
 */
package com.ralbetix.health.data

data class Appointment(
    val id: String,
    val patientId: String,
    val patientName: String,
    val scheduledAt: String,
    val reason: String?,
    val status: String,
)
