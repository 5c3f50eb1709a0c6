/*
 * Vital signs for an encounter; each reading is nullable, so unrecorded values stay null.
 */
package com.ralbetix.health.data

data class EncounterVitals(
    val tempC: Double?,
    val pulseBpm: Int?,
    val bpSystolic: Int?,
    val bpDiastolic: Int?,
    val spo2Pct: Int?,
    val weightKg: Double?,
)
