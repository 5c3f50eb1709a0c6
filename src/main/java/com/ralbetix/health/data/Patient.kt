/*
 * Holds a patient's identity, contact details and photo path as immutable values.
 */
package com.ralbetix.health.data

/** A patient. */
data class Patient(
    val id: String,
    val number: String,
    val firstName: String,
    val lastName: String,
    val sex: String,
    val dateOfBirth: String?,
    val phone: String?,
    val district: String?,
    val photoPath: String?,
) {
    /**
     * Recomputed on every read, never stored.
     */
    val fullName: String get() = "$firstName $lastName"
}
