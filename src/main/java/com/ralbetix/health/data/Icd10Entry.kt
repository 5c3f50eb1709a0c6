/*
 * A single ICD-10 search result pairing a code with its description.
 */
package com.ralbetix.health.data

data class Icd10Entry(val code: String, val description: String)
