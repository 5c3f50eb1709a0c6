package com.ralbetix.health.core.importer

/**
 * strength and form are null, never blank, when the column is missing or the cell is empty.
 */
data class ParsedDrugRow(
    val rowNumber: Int,   // 1-based, for showing the user which row had an issue
    val name: String,
    val strength: String?,
    val form: String?,
    val price: Long       // UGX; 0 if the price column was missing or unparseable
)
