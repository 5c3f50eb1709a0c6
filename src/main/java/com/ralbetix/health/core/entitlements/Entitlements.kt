package com.ralbetix.health.core.entitlements

/** Keys for cached entitlement values. */
private const val KEY_LICENSE = "ent.license_key"
private const val KEY_ACTIVE = "ent.active"
private const val KEY_CHECKED_AT = "ent.checked_at"
/**
 * There is one balance key per CreditType entry, and telemedicine is counted in minutes to match
 * its per-minute metering.
 */
private const val KEY_SMS_CREDITS = "ent.sms_credits"
private const val KEY_AI_CREDITS = "ent.ai_credits"
private const val KEY_TELEMEDICINE_MINUTES = "ent.telemedicine_minutes"
private const val KEY_MAX_BRANCHES = "ent.max_branches"
private const val KEY_STORAGE_GB = "ent.storage_gb"
private const val KEY_PLAN = "ent.plan"
