/*
 * Opens one SQLite file through Exposed, creates any missing tables and columns, and seeds
 * first-run data, all in a single transaction. init must run before audit or any other use of
 * connection, because connection stays unassigned until then. Seeding checks each table on its
 * own, so running init again on an existing file leaves populated tables as they are. audit and
 * now give the rest of the app one shared way to write audit rows and timestamps.
 */
package com.ralbetix.health.core.db

import at.favre.lib.crypto.bcrypt.BCrypt
import java.io.File
import java.time.Instant
import java.util.UUID
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Embedded SQLite database for the Astrid Health desktop app.
 *
 * Data lives in a single local SQLite file, by default under the user's home directory.
 */
object Db {

    /**
     * Callers can read this but only init sets it; reading it before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var connection: Database
        private set

    /**
     * Fixed id of the seeded branch; the seeded admin user points at the same value, so both must
     * keep using this constant.
     */
    const val MAIN_BRANCH = "00000000-0000-0000-0000-000000000001"

    /** Connect (open or create) the single local database file used by this install. */
    fun init(dataDir: File = File(System.getProperty("user.home"), "AstridHealth")) {
        // mkdirs creates any missing parent folders; its result is ignored, so an existing folder
        // is fine.
        dataDir.mkdirs()
        val file = File(dataDir, "astrid_health.db")
        // Exposed connects lazily, and SQLite creates the file the first time it is opened, which
        // here is the transaction below.
        connection = Database.connect("jdbc:sqlite:${file.absolutePath}", driver = "org.sqlite.JDBC")

        // Schema creation and seeding share this transaction, so seeding sees the tables just
        // created, and an exception rolls back both.
        transaction(connection) {
            // Create missing tables/columns.
            SchemaUtils.createMissingTablesAndColumns(
                Branches, Roles, RolePermissions, Users,
                Patients, Appointments, Drugs, Invoices, PatientReports,
                QueueEntries, Encounters, Vitals, Icd10Codes, Diagnoses,
                Prescriptions, PrescriptionItems, PatientMedications,
                AuditLog, AppSettings
            )
            // seedIfEmpty issues bare Exposed statements, so it must be called inside an open
            // transaction like this one.
            seedIfEmpty()
        }
    }

    /**
     * Each block tests only its own table's row count. For example, if Roles already holds one
     * row, none of the six roles or any permissions are added, even when RolePermissions is empty.
     */
    private fun seedIfEmpty() {
        // Default main branch
        if (Branches.selectAll().count() == 0L) {
            Branches.insert {
                it[Branches.id] = MAIN_BRANCH
                it[name] = "Main Branch"
                it[code] = "MAIN"
                it[createdAt] = now()
                it[updatedAt] = now()
            }
        }
        // Default roles
        if (Roles.selectAll().count() == 0L) {
            // These role ids are the keys used by the RolePermissions rows below and by the admin
            // user's roleId, so renaming one means renaming it everywhere.
            listOf(
                "r-admin" to "Administrator",
                "r-doctor" to "Doctor",
                "r-nurse" to "Nurse",
                "r-pharm" to "Pharmacist",
                "r-recep" to "Receptionist",
                "r-cash" to "Cashier",
            ).forEach { (rid, rname) ->
                Roles.insert {
                    it[id] = rid
                    it[name] = rname
                    // isSystem is an integer flag, 1 for these seeded roles.
                    it[isSystem] = 1
                }
            }
            // Admin gets wildcard; doctor gets clinical + prescribing
            RolePermissions.insert { it[roleId] = "r-admin"; it[permission] = "*" }
            // Each permission is its own row, so the doctor role gets three rows here.
            listOf("patients.read", "clinical.write", "prescriptions.write").forEach {
                RolePermissions.insert { p -> p[roleId] = "r-doctor"; p[permission] = it }
            }
            listOf("patients.write", "patients.read", "appointments.write", "queue.manage").forEach {
                RolePermissions.insert { p -> p[roleId] = "r-recep"; p[permission] = it }
            }
            listOf("patients.read", "vitals.write", "queue.manage").forEach {
                RolePermissions.insert { p -> p[roleId] = "r-nurse"; p[permission] = it }
            }
            listOf("patients.read", "pharmacy.dispense", "pharmacy.stock").forEach {
                RolePermissions.insert { p -> p[roleId] = "r-pharm"; p[permission] = it }
            }
            // Across all six roles this block inserts 16 permission rows: 1 admin, 3 doctor, 4
            // receptionist, 3 nurse, 3 pharmacist, 2 cashier.
            listOf("patients.read", "billing.collect").forEach {
                RolePermissions.insert { p -> p[roleId] = "r-cash"; p[permission] = it }
            }
        }
        // Seed a small starter ICD-10 subset.
        if (Icd10Codes.selectAll().count() == 0L) {
            // Thirty code and description pairs; the insert names Icd10Codes.code in full because
            // the lambda parameter code shadows the column.
            listOf(
                "B54" to "Malaria, unspecified",
                "J06.9" to "Acute upper respiratory infection, unspecified",
                "N39.0" to "Urinary tract infection, site not specified",
                "I10" to "Essential (primary) hypertension",
                "E11.9" to "Type 2 diabetes mellitus without complications",
                "Z34.9" to "Supervision of normal pregnancy, unspecified",
                "A09" to "Diarrhoea and gastroenteritis of presumed infectious origin",
                "J18.9" to "Pneumonia, unspecified organism",
                "D64.9" to "Anaemia, unspecified",
                "K27.9" to "Peptic ulcer, unspecified",
                "L03.9" to "Cellulitis, unspecified",
                "A01.0" to "Typhoid fever",
                "B20" to "HIV disease",
                "A15.9" to "Respiratory tuberculosis, unspecified",
                "J45.9" to "Asthma, unspecified",
                "B82.9" to "Intestinal parasitism, unspecified",
                "K02.9" to "Dental caries, unspecified",
                "H10.9" to "Conjunctivitis, unspecified",
                "H66.9" to "Otitis media, unspecified",
                "T14.2" to "Fracture of unspecified body region",
                "T14.1" to "Open wound of unspecified body region",
                "T30" to "Burn, unspecified",
                "F41.9" to "Anxiety disorder, unspecified",
                "F32.9" to "Depressive episode, unspecified",
                "G40.9" to "Epilepsy, unspecified",
                "D57.1" to "Sickle-cell disease without crisis",
                "B05.9" to "Measles without complication",
                "J11.1" to "Influenza with other respiratory manifestations",
                "R50.9" to "Fever, unspecified",
                "R51" to "Headache",
            ).forEach { (code, desc) ->
                Icd10Codes.insert { it[Icd10Codes.code] = code; it[description] = desc }
            }
        }
        // Default admin user
        if (Users.selectAll().count() == 0L) {
            // The row refers to MAIN_BRANCH and r-admin, which match the ids seeded above.
            Users.insert {
                it[id] = UUID.randomUUID().toString()
                it[branchId] = MAIN_BRANCH
                it[roleId] = "r-admin"
                it[username] = "admin"
                it[fullName] = "System Administrator"
                // Cost 12 means 2^12 bcrypt rounds; the stored string carries version, cost and
                // salt, so checking a password needs only this string.
                it[passwordHash] = BCrypt.withDefaults()
                    .hashToString(12, "admin123".toCharArray())
            }
        }
    }

    /** Append an entry to the audit log. */
    fun audit(userId: String?, action: String, entityType: String, entityId: String?, after: String? = null) {
        // Opens its own transaction on connection, so init must have run first.
        transaction(connection) {
            AuditLog.insert {
                it[id] = UUID.randomUUID().toString()
                it[AuditLog.userId] = userId
                it[AuditLog.action] = action
                it[AuditLog.entityType] = entityType
                it[AuditLog.entityId] = entityId
                // after is stored as given, with no JSON check, and stays null when omitted.
                it[afterJson] = after
                it[occurredAt] = now()
            }
        }
    }

    /**
     * Instant.toString gives ISO-8601 UTC text ending in Z, showing fractional seconds only when
     * they are non-zero, and at most 30 characters for four-digit years.
     */
    fun now(): String = Instant.now().toString()
}
