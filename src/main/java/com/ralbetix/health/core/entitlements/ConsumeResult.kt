package com.ralbetix.health.core.entitlements

/** Outcome of consuming a credit: success flag, balance and an optional error. */
data class ConsumeResult(val ok: Boolean, val balance: Int, val error: String?)
