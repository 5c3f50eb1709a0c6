/*
 * Holds one patient encounter and its four note sections; queueEntryId and finalizedAt may be
 * null.
 */
package com.ralbetix.health.data

data class Encounter(
    val id: String,
    val patientId: String,
    val patientName: String,
    val queueEntryId: String?,
    val startedAt: String,
    val finalizedAt: String?,
    val subjective: String,
    val objective: String,
    val assessment: String,
    val plan: String,
)
