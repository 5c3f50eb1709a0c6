package com.ralbetix.health.core.backup

import com.ralbetix.health.core.db.Db
import org.jetbrains.exposed.sql.transactions.transaction

/** Backup: checkpoint the WAL, then copy the DB file into the backups folder. */
object Backup {
    private val dataDir = java.io.File(System.getProperty("user.home"), "AstridHealth")
    private val backupDir = java.io.File(dataDir, "backups")

    fun backupNow(): kotlin.Result<java.io.File> = runCatching {
        backupDir.mkdirs()
        // flush WAL into the main DB file so the copy is complete
        transaction(Db.connection) { exec("PRAGMA wal_checkpoint(TRUNCATE)") }
        // Second resolution: two backups within one second get the same name, and the copy below
        // overwrites the earlier file.
        val stamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val dest = java.io.File(backupDir, "astrid-backup-$stamp.db")
        java.io.File(dataDir, "astrid_health.db").copyTo(dest, overwrite = true)
        dest
    }

    /**
     * The fixed-width stamp makes name order chronological, so the newest backup comes first. A
     * missing folder gives an empty list.
     */
    fun list(): List<java.io.File> =
        backupDir.listFiles { f -> f.isFile && f.name.endsWith(".db") }?.sortedByDescending { it.name } ?: emptyList()
}
