package com.ralbetix.health.data

/** A role to choose from when adding staff. */
data class RoleOption(val id: String, val name: String)
