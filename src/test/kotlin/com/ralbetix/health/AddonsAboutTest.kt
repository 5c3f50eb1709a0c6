/*
 * Tests the About screen's update check and the Add-ons licence redeem against a local HTTP server
 * that stands in for both remote endpoints. Each test sets the shared `status` and `body`, then
 * calls `serve` to register a path and start the server. It then points the app at that server
 * through a system property and drives either the Compose screen or the service object directly.
 * Because the handler reads `status` and `body` on every request, a test can change the reply
 * between calls or stop the server to simulate an unreachable host. `stop` runs after each test
 * and shuts the server down and clears both properties, so later tests don't inherit a dead
 * address.
 */
package com.ralbetix.health

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ralbetix.health.core.entitlements.Entitlements
import com.ralbetix.health.core.updates.APP_VERSION
import com.ralbetix.health.core.updates.UpdateChecker
import com.ralbetix.health.core.updates.UpdateResult
import com.ralbetix.health.modules.AboutModule
import com.ralbetix.health.modules.AddonsModule
import com.ralbetix.health.ui.theme.AstridTheme
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class AddonsAboutTest {
    /**
     * Port 0 asks the OS for any free loopback port, which `serve` reads back. A backlog of 0
     * leaves the system default in place.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Read inside the handler at request time, so a test may change `status` or `body` after
     * `serve` and the next request sees the new values.
     */
    private var status = 200
    private var body = ""

    /** Answers [status] and [body] at [path] on loopback and returns the server's base address. */
    private fun serve(path: String): String {
        server.createContext(path) { exchange ->
            val bytes = body.toByteArray()
            // The declared length is the byte count, not the character count, so non-ASCII bodies
            // still match the header.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            // Closing the response body ends the exchange. Without it the client would wait for
            // more bytes.
            exchange.responseBody.use { it.write(bytes) }
        }
        // `start` is part of `serve`, so each test in this class calls `serve` once.
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    /**
     * Polls the semantics tree for a node containing `text`, failing after 10 seconds. It is used
     * where the text only appears once a network call has finished.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @AfterTest
    fun stop() {
        // `stop(0)` closes at once without waiting for open exchanges. Clearing both properties
        // keeps later tests off this server's port.
        server.stop(0)
        System.clearProperty("astrid.updates.url")
        System.clearProperty("astrid.gateway.url")
    }

    @Test
    fun aboutShowsTheNewerVersionWithNotesAndLink() = runComposeUiTest {
        freshDb(signInAdmin = true)
        // The manifest is plain `key=value` lines: a version, release notes and a download URL.
        body = "version=0.2.0\nnotes=Faster queue\nurl=https://get.example/0.2.0"
        System.setProperty("astrid.updates.url", serve("/health/updates.txt") + "/health/updates.txt")
        setContent { AstridTheme { AboutModule() } }
        // The running version is shown before any check is made.
        onNodeWithText("Version $APP_VERSION").assertExists()
        onNodeWithText("Check for updates").performClick()
        waitForText("Version 0.2.0 is available.")
        onNodeWithText("Faster queue").assertExists()
        onNodeWithText("Download: https://get.example/0.2.0").assertExists()
    }

    @Test
    fun updateCheckSaysUpToDateThenMissingVersionThenUnreachable() {
        freshDb(signInAdmin = true)
        body = "version=$APP_VERSION"
        System.setProperty("astrid.updates.url", serve("/u.txt") + "/u.txt")
        // A manifest whose version equals `APP_VERSION` counts as up to date.
        assertEquals(UpdateResult.UpToDate, UpdateChecker.check())
        body = "notes=no version here"
        // A manifest without a `version` key gives this exact error, not a crash.
        assertEquals(UpdateResult.Error("Manifest missing 'version'"), UpdateChecker.check())
        server.stop(0)
        // With the server stopped, the connection fails and `check` reports some `Error` rather
        // than throwing.
        assertTrue(UpdateChecker.check() is UpdateResult.Error)
    }

    @Test
    fun addonsRedeemShowsTheGatewaysRefusalAndStoresNothing() = runComposeUiTest {
        freshDb(signInAdmin = true)
        // A 404 carrying `error=invalid_key` is shown as a plain "not found" message.
        status = 404
        body = "error=invalid_key"
        System.setProperty("astrid.gateway.url", serve("/api/health/entitlements"))
        setContent { AstridTheme { AddonsModule() } }
        onNodeWithText("Licence key").performTextInput("NOT-A-KEY")
        onNodeWithText("Redeem").performClick()
        waitForText("That license key wasn't found.")
        // A refused key is not remembered, and no entitlement becomes active.
        assertNull(Entitlements.licenseKey)
        assertTrue(Entitlements.active.isEmpty())
    }

    @Test
    fun redeemRefusesAnotherStatusAndNoServerStoringNothing() {
        freshDb(signInAdmin = true)
        status = 503
        body = "error=busy"
        System.setProperty("astrid.gateway.url", serve("/api/health/entitlements"))
        // For a status other than 404, `redeem` returns a message that quotes the status code.
        assertEquals("Lumen Gateway returned 503 — try again in a moment.", Entitlements.redeem("NOT-A-KEY"))
        server.stop(0)
        // With no server listening, `redeem` returns a message starting with "Couldn't reach",
        // which the `!!` requires to be non-null.
        assertTrue(Entitlements.redeem("NOT-A-KEY")!!.startsWith("Couldn't reach Lumen Gateway"))
        assertNull(Entitlements.licenseKey)
        assertTrue(Entitlements.active.isEmpty())
    }
}
