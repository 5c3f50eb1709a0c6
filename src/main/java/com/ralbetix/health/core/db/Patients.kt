/*
 * Exposed table of patient records, each belonging to a branch. It has an id primary key and a
 * separately unique patient number.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object Patients : Table("patients") {
    val id = varchar("id", 36)
    val branchId = varchar("branch_id", 36) references Branches.id
    /**
     * The unique index makes an insert with an existing number fail.
     */
    val patientNumber = varchar("patient_number", 32).uniqueIndex()
    val firstName = varchar("first_name", 80)
    val lastName = varchar("last_name", 80)
    /**
     * Holds exactly one character at most.
     */
    val sex = varchar("sex", 1)
    val dateOfBirth = varchar("date_of_birth", 10).nullable()
    val phone = varchar("phone", 24).nullable()
    val district = varchar("district", 80).nullable()
    val photoPath = varchar("photo_path", 300).nullable()
    val createdAt = varchar("created_at", 32)
    val updatedAt = varchar("updated_at", 32)
    /**
     * Rows inserted without a value get 0.
     */
    val syncStatus = integer("sync_status").default(0)
    override val primaryKey = PrimaryKey(id)
}
