/*
 * Starts the desktop app by configuring the render API, initialising the database and then opening
 * the Compose window. Any throwable from database setup or from the application loop is caught and
 * turned into a crash log and an error dialog instead of escaping main.
 */
package com.ralbetix.health

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.application
import com.ralbetix.health.core.db.Db
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import javax.swing.JOptionPane

fun main() {
    // The system property is set here, before any window exists, so it is in place when the first
    // window is created.
    configureRendering()
    try {
        Db.init()
        runApp()
    } catch (t: Throwable) {
        reportStartupFailure(t)
    }
}

/**
 * A non-blank ASTRID_RENDER_API environment variable overrides the render API
 * Skiko picks (passed on as the `skiko.renderApi` system property).
 */
private fun configureRendering() {
    System.getenv("ASTRID_RENDER_API")
        ?.takeIf { it.isNotBlank() }
        ?.let { System.setProperty("skiko.renderApi", it) }
}

private fun runApp() {
    application {
        // The window opens centred on screen at 1200 by 760 dp.
        val windowState = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(1200.dp, 760.dp))
        val scope = rememberCoroutineScope()
        // Scale and alpha both start at 1 (full size, fully opaque) and are remembered so they
        // keep their values across recompositions while being handed to WindowContent.
        val scale = remember { Animatable(1f) }
        val alpha = remember { Animatable(1f) }
        // WindowContent is built once per application composition and receives the application
        // scope as its last argument.
        val content = remember { WindowContent(scale, alpha, windowState, scope, this) }
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "Astrid Health",
            undecorated = true,
        ) {
            // The remembered content is invoked with the window scope as its argument.
            content(this)
        }
    }
}

/**
 * Writes the stack trace to a crash log under the user home directory and
 * shows an error dialog with the log path. Failures of either step are ignored.
 */
private fun reportStartupFailure(t: Throwable) {
    val logDir = File(System.getProperty("user.home"), "AstridHealth/logs").apply { mkdirs() }
    // Colons in the ISO-8601 instant (the hours:minutes:seconds part) become dashes, since a colon
    // is not valid in Windows file names.
    val logFile = File(logDir, "crash-${Instant.now().toString().replace(":", "-")}.log")
    val sw = StringWriter()
    t.printStackTrace(PrintWriter(sw))
    // If the log cannot be written, the dialog below still shows the path.
    runCatching { logFile.writeText(sw.toString()) }

    runCatching {
        // A null parent centres the dialog on screen; runCatching also absorbs the
        // HeadlessException Swing throws when no display is available.
        JOptionPane.showMessageDialog(
            null,
            "Astrid Health couldn't start on this computer.\n\n" +
                "A log file was saved to:\n${logFile.absolutePath}\n\n" +
                "Please share that file with Brightline Software support.",
            "Astrid Health — Startup problem",
            JOptionPane.ERROR_MESSAGE,
        )
    }
}
