package com.ralbetix.health.core.support

import com.ralbetix.health.core.db.AppSettings
import com.ralbetix.health.core.db.Db
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Decides whether the app should show its support dialog this launch. Logic:
 *   - never once it has been dismissed forever
 *   - otherwise every [NAG_EVERY_N_LAUNCHES]th launch
 */
object SupportPrompt {
    /** Increments the launch count and returns true if the dialog should show. */
    fun evaluateOnStartup(): Boolean = transaction(Db.connection) {
        // Checked before incrementing, so the launch count stops growing once dismissed.
        if (readSetting(KEY_DISMISSED_FOREVER) == "true") return@transaction false
        // A missing or non-numeric count counts as 0, so the first launch stores 1 and the dialog
        // shows on launches 8, 16, 24.
        val count = (readSetting(KEY_LAUNCH_COUNT)?.toIntOrNull() ?: 0) + 1
        writeSetting(KEY_LAUNCH_COUNT, count.toString())
        count % NAG_EVERY_N_LAUNCHES == 0
    }

    fun dismissForever() = transaction(Db.connection) {
        writeSetting(KEY_DISMISSED_FOREVER, "true")
    }

    private fun readSetting(key: String): String? =
        AppSettings.select { AppSettings.key eq key }
            .firstOrNull()?.get(AppSettings.value)

    private fun writeSetting(key: String, value: String) {
        // Deleting every row for the key before inserting leaves exactly one, which readSetting's
        // firstOrNull relies on.
        AppSettings.deleteWhere { AppSettings.key eq key }
        AppSettings.insert {
            it[AppSettings.key] = key
            it[AppSettings.value] = value
            it[AppSettings.updatedAt] = Db.now()
        }
    }
}

private const val KEY_LAUNCH_COUNT = "support.launch_count"

private const val KEY_DISMISSED_FOREVER = "support.dismissed_forever"

private const val NAG_EVERY_N_LAUNCHES = 8
