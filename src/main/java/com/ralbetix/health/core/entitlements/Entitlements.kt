package com.ralbetix.health.core.entitlements

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralbetix.health.core.db.AppSettings
import com.ralbetix.health.core.db.Db
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.statements.InsertStatement
import org.jetbrains.exposed.sql.transactions.transaction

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

/**
 * Which premium add-ons this install has unlocked. A license key is redeemed
 * against the payment gateway; the returned add-on list, credit balances and
 * limits are mirrored locally in app settings so they survive restarts.
 */
object Entitlements {

    /** The gateway's base address, read at each call; a non-blank system property `astrid.gateway.url` replaces it. */
    private val gateway get() = System.getProperty("astrid.gateway.url")?.ifBlank { null } ?: "https://pay.example"

    private val ENTITLEMENTS_ENDPOINT get() =
        "$gateway/api/health/entitlements"

    /** The credit-consume endpoint. POST { key, type, amount } → { ok, balance | error }. */
    private val CONSUME_ENDPOINT get() =
        "$gateway/api/health/consume"

    var licenseKey: String? by mutableStateOf(read(KEY_LICENSE))
        private set
    var active: Set<String> by mutableStateOf(read(KEY_ACTIVE)?.split(",")?.filter { it.isNotBlank() }?.toSet() ?: emptySet())
        private set
    var smsCredits: Int by mutableStateOf(read(KEY_SMS_CREDITS)?.toIntOrNull() ?: 0)
        private set
    var aiCredits: Int by mutableStateOf(read(KEY_AI_CREDITS)?.toIntOrNull() ?: 0)
        private set
    var telemedicineMinutes: Int by mutableStateOf(read(KEY_TELEMEDICINE_MINUTES)?.toIntOrNull() ?: 0)
        private set
    var maxBranches: Int by mutableStateOf(read(KEY_MAX_BRANCHES)?.toIntOrNull() ?: 0)
        private set
    var storageGb: Int by mutableStateOf(read(KEY_STORAGE_GB)?.toIntOrNull() ?: 0)
        private set

    /**
     * When the entitlements were last synced with the license server, or null
     * if never.
     */
    var lastCheckedAt: String? by mutableStateOf(read(KEY_CHECKED_AT))
        private set

    /** Last known plan code ("lifetime" marks Pro). */
    var plan: String? by mutableStateOf(read(KEY_PLAN))
        private set

    /** True if the redeemed key is on the "lifetime" plan. */
    val isPro: Boolean
        get() = plan == "lifetime"

    /** True if this install has unlocked [addOn]. */
    fun has(addOn: AddOn): Boolean = active.contains(addOn.id)

    /**
     * Redeem a license [key] against the payment gateway. On success (null)
     * the active-add-on set is updated from the server. On failure a
     * human-readable reason is returned and the existing entitlements are left
     * untouched.
     */
    fun redeem(key: String): String? {
        val trimmed = key.trim()
        if (trimmed.isEmpty()) return "Enter a license key."
        return try {
            val q = "$ENTITLEMENTS_ENDPOINT?key=${URLEncoder.encode(trimmed, Charsets.UTF_8)}"
            val client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build()
            val request = HttpRequest.newBuilder(URI(q))
                .timeout(Duration.ofSeconds(8))
                .GET()
                .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            val body = response.body()

            // The gateway answers with a key=value body; failures come back
            // non-2xx with an `error=` reason (e.g. invalid_key).
            val fields = parseKeyValueBody(body)
            if (response.statusCode() !in 200..299) {
                return when (fields["error"]) {
                    "invalid_key" -> "That license key wasn't found. Double-check it and try again."
                    "missing_key" -> "Enter a license key."
                    else -> "Lumen Gateway returned ${response.statusCode()} — try again in a moment."
                }
            }

            val ents = fields["entitlements"] ?: return "Unexpected reply from Lumen Gateway."
            write(KEY_LICENSE, trimmed); licenseKey = trimmed
            write(KEY_ACTIVE, ents); active = ents.split(",").filter { it.isNotBlank() }.toSet()
            fields["sms_credits"]?.let { write(KEY_SMS_CREDITS, it); smsCredits = it.toIntOrNull() ?: 0 }
            fields["ai_credits"]?.let { write(KEY_AI_CREDITS, it); aiCredits = it.toIntOrNull() ?: 0 }
            fields["telemedicine_minutes"]?.let { write(KEY_TELEMEDICINE_MINUTES, it); telemedicineMinutes = it.toIntOrNull() ?: 0 }
            // Multi-clinic limits.
            fields["max_branches"]?.let { write(KEY_MAX_BRANCHES, it); maxBranches = it.toIntOrNull() ?: 0 }
            fields["storage_gb"]?.let { write(KEY_STORAGE_GB, it); storageGb = it.toIntOrNull() ?: 0 }
            // An absent plan clears any stale plan code so isPro reflects this key.
            val planValue = fields["plan"] ?: ""
            write(KEY_PLAN, planValue); plan = fields["plan"]
            val now = Db.now(); write(KEY_CHECKED_AT, now); lastCheckedAt = now
            null // success
        } catch (e: Exception) {
            "Couldn't reach Lumen Gateway (${e.message ?: "network error"}). Existing add-ons stay active from the last check."
        }
    }

    /**
     * Consume [amount] units of a metered [type] against the redeemed key,
     * server-side (POST { key, type, amount }). On success the returned balance
     * is stored locally so the UI reflects it at once.
     */
    fun consume(type: CreditType, amount: Int = 1): ConsumeResult {
        val key = licenseKey ?: return ConsumeResult(false, 0, "no_license")
        return try {
            val body = "{\"key\":\"${jsonEscape(key)}\",\"type\":\"${type.id}\",\"amount\":$amount}"
            val client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build()
            val request = HttpRequest.newBuilder(URI(CONSUME_ENDPOINT))
                .timeout(Duration.ofSeconds(8))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            // The response is flat JSON, e.g. {ok:true,balance:N} or {ok:false,error:...}.
            // Extract each top-level field by key so a missing field can't shift another's value.
            val json = parseFlatJson(response.body())

            val ok = json["ok"] == "true"
            val balance = json["balance"]?.toIntOrNull() ?: 0
            val error = json["error"]
            if (ok) {
                when (type) {
                    CreditType.AI -> { write(KEY_AI_CREDITS, balance.toString()); aiCredits = balance }
                    CreditType.SMS -> { write(KEY_SMS_CREDITS, balance.toString()); smsCredits = balance }
                    CreditType.TELEMEDICINE -> { write(KEY_TELEMEDICINE_MINUTES, balance.toString()); telemedicineMinutes = balance }
                }
            }
            ConsumeResult(ok, balance, error)
        } catch (e: Exception) {
            // A network miss leaves the local mirror untouched and reports failure.
            ConsumeResult(false, 0, "network_error")
        }
    }

    /** Parses the gateway's `key=value` plain-text body into a map. */
    private fun parseKeyValueBody(body: String): Map<String, String> =
        body.lineSequence()
            .mapNotNull { line ->
                val i = line.indexOf('=')
                if (i <= 0) null else line.substring(0, i).trim() to line.substring(i + 1).trim()
            }
            .toMap()

    /**
     * Parses a FLAT JSON object into string pairs, one per top-level field:
     * each `"key": value` is matched on its own, so an absent field can never
     * make another field pick up the wrong value. Handles quoted strings and
     * bare numbers or booleans, but no nested objects/arrays; it is not a full
     * JSON parser.
     */
    private fun parseFlatJson(body: String): Map<String, String> {
        val field = Regex("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(true|false|-?\\d+))")
        return field.findAll(body).associate { m ->
            val g = m.groupValues
            g[1] to g[2].ifEmpty { g[3] }
        }
    }

    /** Escapes a string for embedding in a JSON string literal. */
    private fun jsonEscape(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun read(key: String) = transaction(Db.connection) {
        AppSettings.select { AppSettings.key eq key }.firstOrNull()?.get(AppSettings.value)
    }

    private fun write(key: String, value: String) = transaction(Db.connection) {
        AppSettings.deleteWhere { AppSettings.key eq key }
        AppSettings.insert {
            it[AppSettings.key] = key
            it[AppSettings.value] = value
            it[updatedAt] = Db.now()
        }
    }
}
