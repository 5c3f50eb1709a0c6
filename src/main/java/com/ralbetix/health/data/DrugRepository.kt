/*
 * Reads and writes drug catalogue rows with Exposed, and each method runs inside its own
 * transaction on Db.connection. Reads map rows to Drug values. Writes store the name trimmed and
 * turn a blank form or strength into null. Each write calls Db.audit inside the same transaction
 * block as the change.
 */
package com.ralbetix.health.data

import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.db.Drugs
import java.util.UUID
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.lowerCase
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

object DrugRepository {

    fun search(query: String): List<Drug> = transaction(Db.connection) {
        // A blank query returns every row; otherwise the trimmed query is matched as a substring
        // anywhere in the name.
        val rows = if (query.isBlank()) {
            Drugs.selectAll()
        } else {
            Drugs.select { Drugs.name like "%${query.trim()}%" }
        }
        // Results are sorted by name and capped at 300, so a search can return fewer rows than
        // count() reports.
        rows.orderBy(Drugs.name).limit(300).map {
            Drug(it[Drugs.id], it[Drugs.name], it[Drugs.form], it[Drugs.strength], it[Drugs.price])
        }
    }

    fun count(): Long = transaction(Db.connection) { Drugs.selectAll().count() }

    fun existsByName(name: String): Boolean = transaction(Db.connection) {
        // Both sides are lowercased and the input trimmed, so " Aspirin " matches a stored
        // "aspirin".
        Drugs.select { Drugs.name.lowerCase() eq name.trim().lowercase() }.count() > 0
    }

    fun add(actorUserId: String, name: String, form: String?, strength: String?, price: Long) {
        transaction(Db.connection) {
            val id = UUID.randomUUID().toString()
            Drugs.insert {
                it[Drugs.id] = id
                it[Drugs.name] = name.trim()
                // An empty or whitespace-only form is stored as null, not as an empty string.
                it[Drugs.form] = form?.takeIf { f -> f.isNotBlank() }
                it[Drugs.strength] = strength?.takeIf { s -> s.isNotBlank() }
                it[Drugs.price] = price
                it[Drugs.createdAt] = Db.now()
            }
            Db.audit(actorUserId, "drug.create", "drug", id, "\"${name.trim()}\"")
        }
    }

    fun update(actorUserId: String, drugId: String, name: String, form: String?, strength: String?, price: Long) {
        transaction(Db.connection) {
            // If no row has this id, nothing changes, but the audit entry is still written.
            Drugs.update({ Drugs.id eq drugId }) {
                it[Drugs.name] = name.trim()
                it[Drugs.form] = form?.takeIf { f -> f.isNotBlank() }
                it[Drugs.strength] = strength?.takeIf { s -> s.isNotBlank() }
                it[Drugs.price] = price
            }
            Db.audit(actorUserId, "drug.update", "drug", drugId, "\"${name.trim()}\"")
        }
    }

    fun delete(actorUserId: String, drugId: String, drugName: String) {
        transaction(Db.connection) {
            // The audit entry is written before the row is removed, using the name the caller
            // passes in.
            Db.audit(actorUserId, "drug.delete", "drug", drugId, "\"$drugName\"")
            Drugs.deleteWhere { Drugs.id eq drugId }
        }
    }
}
