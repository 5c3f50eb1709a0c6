/*
 * Checks for a newer release. check() sends a GET for the manifest URL, parses the body as
 * key=value lines and turns the result into an UpdateResult. Non-2xx statuses, a missing version
 * and thrown exceptions all become Error instead of escaping to the caller.
 */
package com.ralbetix.health.core.updates

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Current app version. */
const val APP_VERSION = "0.1.0"

/**
 * Fetches the `key=value` update manifest and compares its version with [APP_VERSION].
 */
object UpdateChecker {

    /** Read at each check; a non-blank system property `astrid.updates.url` replaces it. */
    private val MANIFEST_URL get() =
        System.getProperty("astrid.updates.url")?.ifBlank { null } ?: "https://downloads.example/health/updates.txt"

    /** Fetch + parse. Blocks the calling thread while the request runs. */
    fun check(): UpdateResult {
        return try {
            // A new client is built on every call. The 6-second connect timeout and the request
            // timeout below cap how long the calling thread waits.
            val client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .build()
            val req = HttpRequest.newBuilder(URI(MANIFEST_URL))
                .timeout(Duration.ofSeconds(6))
                .GET()
                .build()
            val resp = client.send(req, HttpResponse.BodyHandlers.ofString())
            if (resp.statusCode() !in 200..299) {
                return UpdateResult.Error("Update server returned ${resp.statusCode()}")
            }
            // Only the first '=' splits a line, so "notes=a=b" gives notes "a=b". Lines with no
            // '=', or starting with it, are dropped, and a repeated key keeps its last value.
            val props = resp.body().lines().mapNotNull { line ->
                val idx = line.indexOf('=')
                if (idx <= 0) null else line.substring(0, idx).trim() to line.substring(idx + 1).trim()
            }.toMap()
            val latest = props["version"] ?: return UpdateResult.Error("Manifest missing 'version'")
            // Only exact string equality counts as up to date, so an older or differently
            // formatted version is still reported as Available.
            if (latest == APP_VERSION) UpdateResult.UpToDate
            else UpdateResult.Available(
                UpdateInfo(
                    version = latest,
                    notes = props["notes"].orEmpty(),
                    downloadUrl = props["url"].orEmpty(),
                )
            )
        } catch (e: Exception) {
            // An exception with no message falls back to this fixed text.
            UpdateResult.Error(e.message ?: "Couldn't reach the update server")
        }
    }
}
