package com.ralbetix.health.core.backup

import com.ralbetix.health.core.db.Db
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.jetbrains.exposed.sql.transactions.transaction

/** Backup: checkpoint the WAL, then copy the DB file into the backups folder. */
object Backup {
    private val dataDir = File(System.getProperty("user.home"), "AstridHealth")
    private val backupDir = File(dataDir, "backups")

    fun backupNow(): Result<File> = runCatching {
        backupDir.mkdirs()
        // flush WAL into the main DB file so the copy is complete
        transaction(Db.connection) { exec("PRAGMA wal_checkpoint(TRUNCATE)") }
        // Second resolution: two backups within one second get the same name, and the copy below
        // overwrites the earlier file.
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val dest = File(backupDir, "astrid-backup-$stamp.db")
        File(dataDir, "astrid_health.db").copyTo(dest, overwrite = true)
        dest
    }

    /**
     * The fixed-width stamp makes name order chronological, so the newest backup comes first. A
     * missing folder gives an empty list.
     */
    fun list(): List<File> =
        backupDir.listFiles { f -> f.isFile && f.name.endsWith(".db") }?.sortedByDescending { it.name } ?: emptyList()
}
