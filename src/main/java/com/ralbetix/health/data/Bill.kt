/*
 * Holds one bill with its patient's name and number, and a Long amount.
 */
package com.ralbetix.health.data

data class Bill(
    val id: String,
    val number: String,
    val patientId: String,
    val patientName: String,
    val patientNumber: String,
    val description: String,
    val amount: Long,
    val status: String,
    val createdAt: String,
)
