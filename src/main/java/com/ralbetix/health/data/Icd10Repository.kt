/*
 * Searches the ICD-10 table for entries whose code or description contains the query, ignoring
 * case, and returns at most limit rows inside one transaction.
 */
package com.ralbetix.health.data

import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.db.Icd10Codes
import org.jetbrains.exposed.sql.lowerCase
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction

object Icd10Repository {
    fun search(query: String, limit: Int = 20): List<Icd10Entry> = transaction(Db.connection) {
        // Blank or whitespace-only input returns an empty list before any query runs.
        if (query.isBlank()) return@transaction emptyList()
        // For example "  J45 " becomes "%j45%", which is then matched against the lowercased code
        // and description columns.
        val q = "%${query.trim().lowercase()}%"
        Icd10Codes
            .select { (Icd10Codes.code.lowerCase() like q) or (Icd10Codes.description.lowerCase() like q) }
            .limit(limit)
            .map { Icd10Entry(it[Icd10Codes.code], it[Icd10Codes.description]) }
    }
}
