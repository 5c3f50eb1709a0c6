/*
 * Exposed mapping of a role-to-permission join table keyed on both columns, so each pair can
 * appear only once.
 */
package com.ralbetix.health.core.db

import org.jetbrains.exposed.sql.Table

object RolePermissions : Table("role_permissions") {
    val roleId = varchar("role_id", 36).references(Roles.id)
    val permission = varchar("permission", 80)
    override val primaryKey = PrimaryKey(roleId, permission)
}
