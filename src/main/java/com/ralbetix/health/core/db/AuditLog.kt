package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

/** Who did what and when. */
object AuditLog : Table("audit_log") {
    val id = varchar("id", 36)
    /**
     * Unlike Appointments.createdBy, this is not a Users reference, and it may be null.
     */
    val userId = varchar("user_id", 36).nullable()
    val action = varchar("action", 80)
    val entityType = varchar("entity_type", 60)
    val entityId = varchar("entity_id", 36).nullable()
    /** JSON snapshot of the entity after the action. */
    val afterJson = text("after_json").nullable()
    val occurredAt = varchar("occurred_at", 32)

    override val primaryKey = PrimaryKey(id)
}
