/*
 * One parsed patient row; date of birth, phone and district are optional.
 */
package com.ralbetix.health.core.importer

data class ParsedPatientRow(
    val rowNumber: Int,
    val firstName: String,
    val lastName: String,
    val sex: String,
    val dateOfBirth: String?,
    val phone: String?,
    val district: String?
)
