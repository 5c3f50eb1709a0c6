package com.ralbetix.health.core.importer

/**
 * When fatalError is non-null, both lists are empty.
 */
data class ParseResult(
    val rows: List<ParsedDrugRow>,
    val skipped: List<String>,
    val fatalError: String?   // non-null when the file couldn't be opened or has no usable sheet/header
)
