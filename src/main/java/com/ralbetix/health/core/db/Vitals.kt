/*
 * Exposed mapping of vital-sign readings, each tied to an encounter and to the user who recorded
 * it, with the time stored as text.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object Vitals : Table("vitals") {
    val id = varchar("id", 36)
    val encounterId = varchar("encounter_id", 36).references(Encounters.id)
    val recordedBy = varchar("recorded_by", 36).references(Users.id)
    val recordedAt = varchar("recorded_at", 32)
    /**
     * Every measurement column from here down is nullable, so a row may hold any subset of
     * readings.
     */
    val tempC = double("temp_c").nullable()
    val pulseBpm = integer("pulse_bpm").nullable()
    val bpSystolic = integer("bp_systolic").nullable()
    val bpDiastolic = integer("bp_diastolic").nullable()
    val spo2Pct = integer("spo2_pct").nullable()
    val weightKg = double("weight_kg").nullable()
    override val primaryKey = PrimaryKey(id)
}
