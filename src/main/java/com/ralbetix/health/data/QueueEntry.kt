/*
 * Holds one patient's queue place with patient details; priority, status and check-in time are
 * plain strings, unchecked here.
 */
package com.ralbetix.health.data

data class QueueEntry(
    val id: String,
    val patientId: String,
    val patientName: String,
    val patientGender: String,
    val patientPhotoPath: String?,   // patient photo, or null
    val queueNumber: Int,
    val priority: String,
    val status: String,
    val checkedInAt: String
)
