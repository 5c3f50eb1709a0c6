/*
 * Holds one encounter diagnosis, with its id, code and description text.
 */
package com.ralbetix.health.data

data class EncounterDiagnosis(val id: String, val code: String, val description: String)
