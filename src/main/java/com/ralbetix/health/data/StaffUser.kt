package com.ralbetix.health.data

/** Read DTO for staff rows. */
data class StaffUser(
    val id: String,
    val username: String,
    val fullName: String,
    val roleName: String,
    val gender: String,
    val phone: String?,
    val photoPath: String?,
    val isActive: Boolean,
)
