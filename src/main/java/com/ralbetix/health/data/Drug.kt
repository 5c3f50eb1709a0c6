/*
 * One drug with optional form and strength and a Long price.
 */
package com.ralbetix.health.data

data class Drug(
    val id: String,
    val name: String,
    val form: String?,
    val strength: String?,
    val price: Long,
)
