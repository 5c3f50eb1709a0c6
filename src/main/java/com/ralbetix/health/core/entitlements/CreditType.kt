package com.ralbetix.health.core.entitlements

/** Credit types, each with a stable id. */
enum class CreditType(val id: String) { AI("ai"), SMS("sms"), TELEMEDICINE("telemedicine") }
