/*
 * Holds one prescribed drug's dose, frequency and quantity as plain values.
 */
package com.ralbetix.health.data

data class PrescriptionLine(
    val drugName: String,
    val dose: String,
    val frequency: String,
    val quantity: Int
)
