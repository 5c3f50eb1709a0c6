/*
 * Keeps facility branding values (logo path, facility name, address, phone, email) as Compose
 * observable state, each loaded from the AppSettings table when the object first initializes.
 * Update methods write or delete the database row first and then set the state, so composables
 * recompose with the stored value. Blank facility names and contact fields remove the row and set
 * the state to null instead of storing an empty string. Every database access runs in its own
 * transaction on Db.connection.
 */
package com.ralbetix.health.core.branding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralbetix.health.core.db.AppSettings
import com.ralbetix.health.core.db.Db
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.statements.InsertStatement
import org.jetbrains.exposed.sql.transactions.transaction

private const val KEY_LOGO_PATH = "branding.logo_path"

private const val KEY_FACILITY_NAME = "branding.facility_name"

private const val KEY_ADDRESS = "branding.address"

private const val KEY_PHONE = "branding.phone"

private const val KEY_EMAIL = "branding.email"

/** Branding settings (logo, facility name, contact details) kept in AppSettings. */
object Branding {
    var logoPath by mutableStateOf(read(KEY_LOGO_PATH))
        private set

    var facilityName by mutableStateOf(read(KEY_FACILITY_NAME))
        private set

    /**
     * Falls back to the fixed default when no name is stored or it is blank, so both null and "  "
     * give "Astrid Health".
     */
    val displayName: String
        get() = facilityName?.takeIf { it.isNotBlank() } ?: "Astrid Health"

    var address by mutableStateOf(read(KEY_ADDRESS))
        private set
    var phone by mutableStateOf(read(KEY_PHONE))
        private set
    var email by mutableStateOf(read(KEY_EMAIL))
        private set

    fun updateLogo(path: String) {
        write(KEY_LOGO_PATH, path)
        logoPath = path
    }

    fun clearLogo() {
        delete(KEY_LOGO_PATH)
        logoPath = null
    }

    fun updateFacilityName(name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) {
            delete(KEY_FACILITY_NAME)
            facilityName = null
        } else {
            write(KEY_FACILITY_NAME, clean)
            facilityName = clean
        }
    }

    fun updateContactDetails(address: String, phone: String, email: String) {
        if (address.isBlank()) delete(KEY_ADDRESS) else write(KEY_ADDRESS, address.trim())
        // Qualified with Branding because the parameter shadows the property; blank checks use the
        // raw argument while stored values are trimmed, so "  Ward 3 " is saved as "Ward 3".
        Branding.address = address.trim().takeIf { it.isNotBlank() }

        if (phone.isBlank()) delete(KEY_PHONE) else write(KEY_PHONE, phone.trim())
        Branding.phone = phone.trim().takeIf { it.isNotBlank() }

        if (email.isBlank()) delete(KEY_EMAIL) else write(KEY_EMAIL, email.trim())
        Branding.email = email.trim().takeIf { it.isNotBlank() }
    }

    private fun read(key: String): String? = transaction(Db.connection) {
        // A missing key yields null, which is how every unset field starts out.
        AppSettings.select { AppSettings.key eq key }.firstOrNull()?.get(AppSettings.value)
    }

    private fun write(key: String, value: String): InsertStatement<Number> = transaction(Db.connection) {
        // Deleting first keeps one row per key, and because both steps share a transaction, a
        // failed insert also rolls back the delete.
        AppSettings.deleteWhere { AppSettings.key eq key }
        AppSettings.insert {
            it[AppSettings.key] = key
            it[AppSettings.value] = value
            it[updatedAt] = Db.now()
        }
    }

    private fun delete(key: String) = transaction(Db.connection) {
        AppSettings.deleteWhere { AppSettings.key eq key }
    }

}
