/*
 * Shows desktop notifications through one tray icon, created lazily on the first notify call and
 * cached in the object. The icon image comes from the configured logo file, then a bundled
 * resource, then a drawn placeholder. When the tray is unsupported or setup fails, the message is
 * dropped.
 */
package com.ralbetix.health.core.notify

import com.ralbetix.health.core.branding.Branding
import java.awt.Color
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Thin wrapper over the system tray used to show notifications. */
object Notifier {
    private var trayIcon: TrayIcon? = null

    fun notify(title: String, message: String, type: TrayIcon.MessageType = TrayIcon.MessageType.INFO) {
        // Returns without showing anything when no icon could be set up.
        val icon = ensureTray() ?: return
        icon.displayMessage(title, message, type)
    }

    private fun ensureTray(): TrayIcon? {
        trayIcon?.let { return it }
        if (!SystemTray.isSupported()) return null
        // Any failure while building or adding the icon yields null and leaves trayIcon unset, so
        // the next notify call tries again.
        return runCatching {
            val icon = TrayIcon(trayImage(), "Astrid Health").apply { isImageAutoSize = true }
            SystemTray.getSystemTray().add(icon)
            trayIcon = icon
            icon
        }.getOrNull()
    }

    /** The configured logo when present, else the bundled icon, else the generated placeholder. */
    private fun trayImage(): BufferedImage {
        Branding.logoPath?.let { path ->
            runCatching { ImageIO.read(File(path)) }.getOrNull()?.let { return it }
        }
        val bundled = Notifier::class.java.classLoader.getResourceAsStream("branding/astrid-icon.png")
        // The use block closes the stream even when decoding fails.
        bundled?.use { stream ->
            runCatching { ImageIO.read(stream) }.getOrNull()?.let { return it }
        }
        return drawPlaceholder()
    }

    private fun drawPlaceholder(): BufferedImage {
        val size = 32
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(30, 107, 230)
        g.fillOval(0, 0, size, size)
        g.color = Color.WHITE
        g.font = g.font.deriveFont(18f)
        val fm = g.fontMetrics
        val glyph = "A"
        // Centres the glyph: x is (32 minus text width) / 2, and the baseline sits at (32 + ascent
        // − descent) / 2.
        g.drawString(glyph, (size - fm.stringWidth(glyph)) / 2f, (size + fm.ascent - fm.descent) / 2f)
        g.dispose()
        return img
    }
}
