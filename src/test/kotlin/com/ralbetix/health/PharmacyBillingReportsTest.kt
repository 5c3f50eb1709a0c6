/*
 * Tests the pharmacy, billing and reports screens through Compose, checking results in the
 * repositories and in PDF files. Printed documents are read from `AstridHealth/documents` under
 * the user's home folder and turned into text with PDFBox. The pharmacy tests cover add, edit and
 * delete with whole-number price checks. They also cover the import path: writing a template,
 * refusing a non-Excel file, skipping nameless and duplicate rows, and reading formula and
 * fractional prices. The billing and report tests create a record, then print it and look for key
 * text in the saved PDF.
 */
package com.ralbetix.health

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.data.DrugRepository
import com.ralbetix.health.data.InvoiceRepository
import com.ralbetix.health.data.PatientRepository
import com.ralbetix.health.data.ReportRepository
import com.ralbetix.health.modules.BillingModule
import com.ralbetix.health.modules.PharmacyModule
import com.ralbetix.health.modules.ReportsModule
import com.ralbetix.health.ui.theme.AstridTheme
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xssf.usermodel.XSSFWorkbook

@OptIn(ExperimentalTestApi::class)
class PharmacyBillingReportsTest {

    /**
     * Where printed invoices and reports are expected, by file name.
     */
    private val documents = File(System.getProperty("user.home"), "AstridHealth/documents")

    private fun pdfText(file: File) = PDDocument.load(file).use { PDFTextStripper().getText(it) }

    @Test
    fun medicineIsAddedEditedAndDeletedThroughTheScreen() = runComposeUiTest {
        freshDb(signInAdmin = true)
        setContent { AstridTheme { PharmacyModule() } }
        onNodeWithText("Name").performTextInput("Amoxicillin")
        onNodeWithText("Form").performTextInput("Capsule")
        onNodeWithText("Price (UGX)").performTextInput("12.5")
        onNodeWithText("Add medicine").performClick()
        onNodeWithText("The price must be a whole number of UGX.").assertExists()
        onNodeWithText("Price (UGX)").performTextReplacement("800")
        onNodeWithText("Add medicine").performClick()
        assertEquals(800, DrugRepository.search("amox").single().price)

        onNodeWithText("Edit").performClick()
        onNodeWithText("Name").performTextReplacement("Amoxicillin forte")
        onNodeWithText("Save changes").performClick()
        // An empty search returns every medicine, here only the renamed one.
        assertEquals("Amoxicillin forte", DrugRepository.search("").single().name)

        onNodeWithText("Delete").performClick()
        onNodeWithText("Yes, delete").performClick()
        assertEquals(0, DrugRepository.count())
    }

    @Test
    fun medicineImportWritesTemplateSkipsNamelessRowsAndDuplicatesAndRefusesNonExcel() = runComposeUiTest {
        freshDb(signInAdmin = true)
        val dir = Files.createTempDirectory("medicines").toFile()
        val workbook = File(dir, "medicines.xlsx")
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet()
            // Data rows: Paracetamol 500, Ibuprofen 300, lower-case "paracetamol" again, a
            // nameless Syrup row, and Trastuzumab with no price yet.
            listOf(listOf("Name", "Form", "Price"), listOf("Paracetamol", "Tablet", "500"), listOf("Ibuprofen", "Tablet", "300"),
                listOf("paracetamol", "Tablet", "500"), listOf("", "Syrup", "100"), listOf("Trastuzumab", "Vial", ""))
                .forEachIndexed { r, cells -> sheet.createRow(r).let { row -> cells.forEachIndexed { c, v -> row.createCell(c).setCellValue(v) } } }
            // Paracetamol's price becomes a formula, 250 × 2 = 500.
            sheet.getRow(1).getCell(2).cellFormula = "250*2"
            // Ibuprofen and Trastuzumab get fractional numeric prices, which import as 300 and
            // 12500000.
            sheet.getRow(2).getCell(2).setCellValue(300.5)
            sheet.getRow(5).getCell(2).setCellValue(12500000.5)
            // Stores the computed result of each formula cell in the file, so a reader sees 500 in
            // the cached value.
            wb.creationHelper.createFormulaEvaluator().evaluateAll()
            workbook.outputStream().use { wb.write(it) }
        }
        val notExcel = File(dir, "notes.txt").apply { writeText("not a workbook") }
        setContent { AstridTheme { PharmacyModule() } }

        // The template is written to the path in the field.
        onNodeWithText("Workbook (.xlsx)").performTextInput(File(dir, "template.xlsx").path)
        onNodeWithText("Template").performClick()
        assertTrue(File(dir, "template.xlsx").isFile)

        onNodeWithText("Workbook (.xlsx)").performTextReplacement(notExcel.path)
        onNodeWithText("Import").performClick()
        onNodeWithText("Couldn't open this file as Excel", substring = true).assertExists()

        onNodeWithText("Workbook (.xlsx)").performTextReplacement(workbook.path)
        onNodeWithText("Import").performClick()
        // The nameless row is at index 4, so it is reported as row 5.
        onNodeWithText("Row 5: no name — skipped").assertExists()
        onNodeWithText("Commit").performClick()
        // Three rows are imported: Paracetamol, Ibuprofen and Trastuzumab. The lower-case
        // "paracetamol" is skipped as a duplicate.
        onNodeWithText("Imported 3, skipped 1 duplicates.").assertExists()
        // Fractional prices are dropped to whole UGX: 300.5 becomes 300 and 12500000.5 becomes
        // 12500000.
        assertEquals(listOf("Ibuprofen" to 300L, "Paracetamol" to 500L, "Trastuzumab" to 12500000L), DrugRepository.search("").map { it.name to it.price })
    }

    @Test
    fun billIsCreatedMarkedPaidAndPrintedAsAReceipt() = runComposeUiTest {
        freshDb(signInAdmin = true)
        val patient = PatientRepository.register(Session.user!!.id, "Grace", "Nakato", "F", null, null, null)
        setContent { AstridTheme { BillingModule() } }
        onNodeWithText("Find patient").performTextInput("Grace")
        onNodeWithText("${patient.number}  Grace Nakato").performClick()
        onNodeWithText("Description").performTextInput("Consultation")
        onNodeWithText("Amount (UGX)").performTextInput("1500")
        onNodeWithText("Create bill").performClick()
        val number = InvoiceRepository.list().single().number
        // The amount is shown with a thousands separator.
        onNodeWithText("UGX 1,500").assertExists()

        onNodeWithText("Mark paid").performClick()
        assertEquals("paid", InvoiceRepository.list().single().status)
        onNodeWithText("Print").performClick()
        // The file is named after the invoice number. Once marked paid, the printout is headed
        // RECEIPT.
        val text = pdfText(File(documents, "Invoice-$number.pdf"))
        onNodeWithText("Saved $number to", substring = true).assertExists()
        listOf(number, "RECEIPT", "UGX 1,500").forEach { assertTrue(it in text, it) }
    }

    @Test
    fun reportIsWrittenAndPrinted() = runComposeUiTest {
        freshDb(signInAdmin = true)
        val patient = PatientRepository.register(Session.user!!.id, "John", "Okello", "M", null, null, null)
        setContent { AstridTheme { ReportsModule() } }
        onNodeWithText("Find patient").performTextInput("Okello")
        onNodeWithText("${patient.number}  John Okello").performClick()
        onNodeWithText("Title").performTextInput("Fit to work")
        onNodeWithText("Report").performTextInput("Recovered well.\nSee Dr O\u0092Neill on Monday.")
        onNodeWithText("Save report").performClick()
        val report = ReportRepository.list().single()
        assertEquals("Fit to work" to patient.id, report.title to report.patientId)

        onNodeWithText("Print").performClick()
        onNodeWithText("Saved Fit to work to", substring = true).assertExists()
        // The file name uses the title and the first 8 characters of the report id.
        assertTrue("Recovered well." in pdfText(File(documents, "Report-Fit to work-${report.id.take(8)}.pdf")))
    }
}
