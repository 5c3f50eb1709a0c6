package com.ralbetix.health.core.print

import com.ralbetix.health.core.branding.Branding
import com.ralbetix.health.data.Bill
import com.ralbetix.health.data.PatientReport
import java.awt.Desktop
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

/**
 * Generates PDFs for invoices and patient reports using the hospital's
 * letterhead (see Branding) and opens them in the OS default viewer.
 *
 * The standard Type 1 fonts can't encode arbitrary Unicode, so [Cursor.sanitize]
 * replaces characters outside printable Latin-1 with '?' before drawing.
 */
object DocumentPrinter {

    private const val MARGIN = 50f
    private val PAGE_WIDTH = PDRectangle.A4.width
    private val PAGE_HEIGHT = PDRectangle.A4.height

    private val outputDir = File(System.getProperty("user.home"), "AstridHealth/documents")

    /** "Print" an invoice/receipt: render a PDF, open it for printing and return its file. */
    fun printInvoice(bill: Bill): File {
        outputDir.mkdirs()
        // The name depends only on the bill number, so reprinting the same bill replaces the
        // earlier file.
        val file = File(outputDir, "Invoice-${fileNamePart(bill.number.toString())}.pdf")
        PDDocument().use { doc ->
            val cursor = Cursor(doc)
            drawLetterhead(doc, cursor)

            // Any status other than "paid" prints as an unpaid invoice.
            val title = if (bill.status == "paid") "RECEIPT" else "INVOICE"
            cursor.text(PDType1Font.HELVETICA_BOLD, 18f, title, MARGIN)
            cursor.down(34f)
            cursor.text(PDType1Font.HELVETICA, 10f, "Number: ${bill.number}", MARGIN)
            cursor.text(PDType1Font.HELVETICA, 10f, dateLabel(bill.createdAt), PAGE_WIDTH - MARGIN - 160f)
            cursor.down(18f)
            cursor.text(PDType1Font.HELVETICA, 10f, "Patient: ${bill.patientName} (${bill.patientNumber})", MARGIN)
            cursor.down(18f)
            val statusLabel = if (bill.status == "paid") "Paid" else "Unpaid"
            cursor.text(PDType1Font.HELVETICA_BOLD, 10f, "Status: $statusLabel", MARGIN)
            cursor.down(34f)

            // Line items table header
            cursor.rule(MARGIN)
            cursor.down(14f)
            cursor.text(PDType1Font.HELVETICA_BOLD, 10f, "Description", MARGIN)
            cursor.text(PDType1Font.HELVETICA_BOLD, 10f, "Amount", PAGE_WIDTH - MARGIN - 100f)
            cursor.down(8f)
            cursor.rule(MARGIN)
            cursor.down(22f)

            // The amount is drawn on the baseline where the description starts. Wrapping moves the
            // cursor down, so this y is captured first.
            val yBefore = cursor.y
            cursor.wrap(PDType1Font.HELVETICA, 10f, bill.description, MARGIN, PAGE_WIDTH - 2 * MARGIN - 120f)
            // The amount column starts 100pt from the right margin. The description width is 120pt
            // narrower than the text area, which leaves a gap between the two columns.
            cursor.text(PDType1Font.HELVETICA, 10f, formatUgx(bill.amount), PAGE_WIDTH - MARGIN - 100f, y = yBefore)
            cursor.down(28f)

            cursor.rule(MARGIN)
            cursor.down(14f)
            cursor.text(PDType1Font.HELVETICA_BOLD, 12f, "Total", MARGIN)
            cursor.text(PDType1Font.HELVETICA_BOLD, 12f, formatUgx(bill.amount), PAGE_WIDTH - MARGIN - 100f)
            cursor.down(46f)

            drawFooter(cursor)
            // The content stream must be closed before saving, or its drawing is not written into
            // the page.
            cursor.close()
            doc.save(file)
        }
        // The viewer is opened only after the document has been saved and closed by use.
        openInViewer(file)
        return file
    }

    /** "Print" a patient report: render a PDF, open it for printing and return its file. */
    fun printReport(report: PatientReport): File {
        outputDir.mkdirs()
        val file = File(outputDir, "Report-${fileNamePart(report.title.take(30))}-${fileNamePart(report.id.take(8))}.pdf")
        PDDocument().use { doc ->
            val cursor = Cursor(doc)
            drawLetterhead(doc, cursor)

            cursor.text(PDType1Font.HELVETICA_BOLD, 18f, "Patient Report", MARGIN)
            cursor.down(30f)
            cursor.text(PDType1Font.HELVETICA, 10f, "Patient: ${report.patientName} (${report.patientNumber})", MARGIN)
            cursor.down(18f)
            cursor.text(PDType1Font.HELVETICA, 10f, "Author: ${report.authorName}", MARGIN)
            cursor.text(PDType1Font.HELVETICA, 10f, dateLabel(report.createdAt), PAGE_WIDTH - MARGIN - 160f)
            cursor.down(28f)

            cursor.rule(MARGIN)
            cursor.down(26f)
            cursor.text(PDType1Font.HELVETICA_BOLD, 13f, report.title, MARGIN)
            cursor.down(26f)
            cursor.wrap(PDType1Font.HELVETICA, 11f, report.body, MARGIN, PAGE_WIDTH - 2 * MARGIN, lineHeight = 17f)
            cursor.down(34f)

            drawFooter(cursor)
            cursor.close()
            doc.save(file)
        }
        openInViewer(file)
        return file
    }

    // ── shared layout ────────────────────────────────────────────────────────

    /** Draws the hospital letterhead (logo + name + contact lines) at the top. */
    private fun drawLetterhead(doc: PDDocument, cursor: Cursor) {
        val logoSize = 42f
        // Hold the top of the header band: the logo and the name block sit
        // side-by-side from this Y, rather than stacking one below the other.
        val headerTop = cursor.y
        val logoBottom = headerTop - logoSize
        var nameX = MARGIN
        val logoBytes = letterheadLogoBytes()
        var drewLogo = false
        if (logoBytes != null) {
            // If the image bytes can't be decoded, the logo is skipped and the name stays at the
            // margin.
            runCatching {
                val image = PDImageXObject.createFromByteArray(doc, logoBytes, "logo")
                cursor.contentStream.drawImage(image, MARGIN, logoBottom, logoSize, logoSize)
                nameX = MARGIN + logoSize + 14f
                drewLogo = true
            }
        }

        // Hospital name to the right of the logo (or at the margin if no logo),
        // roughly centered against the logo's height.
        val nameSize = 16f
        // With a logo, the name baseline is lowered from the logo's midline to roughly centre the
        // text. For example, logoBottom 749.89 + 21 - 5.76 gives 765.13. Without a logo it sits
        // 14.4pt under headerTop.
        val nameY = if (drewLogo) logoBottom + (logoSize / 2f) - (nameSize * 0.36f) else headerTop - (nameSize * 0.9f)
        cursor.text(PDType1Font.HELVETICA_BOLD, nameSize, Branding.displayName, nameX, y = nameY)

        // Contact details on a single line under the header band.
        val contactLine = listOfNotNull(
            Branding.address,
            Branding.phone,
            Branding.email,
        ).filter { it.isNotBlank() }.joinToString("   ·   ")
        if (contactLine.isNotBlank()) {
            val contactY = if (drewLogo) logoBottom - 16f else nameY - 16f
            cursor.text(PDType1Font.HELVETICA, 9f, contactLine, nameX, y = contactY)
            // The cursor moves below whichever is lower, the logo or the contact line, so the rule
            // never crosses either one.
            cursor.y = minOf(logoBottom, contactY) - 18f
        } else {
            cursor.y = logoBottom - 14f
        }

        cursor.rule(MARGIN)
        cursor.down(30f)
    }

    /**
     * Resolves the letterhead logo bytes: an on-disk PNG chosen in Branding wins,
     * otherwise the logo bundled in resources (the default Astrid logo).
     */
    private fun letterheadLogoBytes(): ByteArray? {
        Branding.logoPath?.let { path ->
            val f = File(path)
            // If the chosen file exists but can't be read, no logo is drawn; the bundled logo is
            // used only when the file is missing.
            if (f.exists()) return runCatching { f.readBytes() }.getOrNull()
        }
        return runCatching {
            DocumentPrinter::class.java.classLoader
                .getResourceAsStream("branding/astrid-logo.png")
                ?.use { it.readBytes() }
        }.getOrNull()
    }

    private fun drawFooter(cursor: Cursor) {
        cursor.rule(MARGIN)
        cursor.down(16f)
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm"))
        cursor.text(
            PDType1Font.HELVETICA, 8f,
            "Generated by ${Branding.displayName} · Powered by Astrid Health · $stamp",
            MARGIN,
        )
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** An amount as the screens and documents show it, e.g. "UGX 1,500". */
    fun formatUgx(amount: Long): String = "UGX %,d".format(amount)

    /** Replaces path separators and other characters not allowed in file names. */
    private fun fileNamePart(s: String): String =
        s.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")

    /**
     * "YYYY-MM-DDTHH:MM:SS" becomes "YYYY-MM-DD HH:MM"; shorter strings are kept whole.
     */
    fun dateLabel(iso: String): String =
        runCatching { iso.replace("T", " ").take(16) }.getOrDefault(iso)

    private fun openInViewer(file: File) {
        // Failures such as no desktop support are ignored, and the PDF stays in outputDir.
        runCatching { Desktop.getDesktop().open(file) }
    }

    /**
     * A tiny text-layout cursor that tracks the current line Y and starts a new
     * page when it runs out of room.
     */
    private class Cursor(private val document: PDDocument) {
        private var page = PDPage(PDRectangle.A4)
        lateinit var contentStream: PDPageContentStream
            private set
        var y = PAGE_HEIGHT - MARGIN
            set(value) {
                field = value
                // Any assignment below 90pt starts a new page. newPage sets y back to PAGE_HEIGHT
                // - MARGIN (791.89 on A4) through this setter, which stays above 90, so it does
                // not recurse.
                if (field < 90f) newPage()
            }

        /**
         * The first page and its stream are created here, so contentStream is set before any
         * drawing call.
         */
        init {
            document.addPage(page)
            contentStream = PDPageContentStream(document, page)
        }

        fun down(amount: Float) {
            y -= amount
            if (y < 90f) newPage()
        }

        private fun newPage() {
            contentStream.close()
            page = PDPage(PDRectangle.A4)
            document.addPage(page)
            contentStream = PDPageContentStream(document, page)
            y = PAGE_HEIGHT - MARGIN
        }

        /**
         * Passing y draws at that height without moving the cursor, which is how side-by-side
         * columns are placed.
         */
        fun text(font: PDFont, size: Float, str: String, x: Float, y: Float? = null) {
            val yy = y ?: this.y
            contentStream.beginText()
            contentStream.setFont(font, size)
            contentStream.newLineAtOffset(x, yy)
            contentStream.showText(sanitize(str))
            contentStream.endText()
        }

        fun rule(x: Float) {
            contentStream.moveTo(x, y)
            contentStream.lineTo(PAGE_WIDTH - x, y)
            contentStream.stroke()
        }

        /** Word-wraps [text] to fit [maxWidth] points, advancing [lineHeight] per line. */
        fun wrap(font: PDFont, size: Float, text: String, x: Float, maxWidth: Float, lineHeight: Float = 14f) {
            for (paragraph in text.split("\n")) {
                // An empty or whitespace-only paragraph still advances one line, which preserves
                // blank lines in the text.
                if (paragraph.isBlank()) { down(lineHeight); continue }
                var line = StringBuilder()
                // Splitting on single spaces keeps runs of spaces as empty words, so they survive
                // as extra spaces.
                for (word in paragraph.split(" ")) {
                    val candidate = if (line.isEmpty()) word else "$line $word"
                    // Widths are measured on the sanitized text because that is what gets drawn.
                    // Font units are per 1000 em, so 5000 units at 10pt is 50pt.
                    val width = font.getStringWidth(sanitize(candidate)) / 1000f * size
                    // A single word wider than maxWidth is still placed alone on its line and runs
                    // past the width. Checking isNotEmpty keeps an empty line from being emitted.
                    if (width > maxWidth && line.isNotEmpty()) {
                        text(font, size, line.toString(), x)
                        down(lineHeight)
                        line = StringBuilder(word)
                    } else {
                        line = StringBuilder(candidate)
                    }
                }
                if (line.isNotEmpty()) { text(font, size, line.toString(), x); down(lineHeight) }
            }
        }

        fun close() = contentStream.close()

        /** PDFBox Latin-1 fonts can't encode arbitrary Unicode; emoji/symbols and DEL/C1 controls become '?'. */
        private fun sanitize(s: String): String =
            s.map { if (it.code in 0x20..0x7E || it.code in 0xA0..0xFF) it else '?' }.joinToString("")
    }
}
