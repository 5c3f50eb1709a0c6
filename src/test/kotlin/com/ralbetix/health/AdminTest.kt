/*
 * Tests the admin screen end to end: adding users, branding, backups and branch workbook import.
 * Each test resets the database with an admin signed in and drives `AdminModule` through its tabs.
 * It then checks the outcome through the repositories or through generated files. The branding
 * test reads a printed invoice back with PDFBox. The import test builds a four-sheet workbook with
 * Apache POI, then checks the preview counts, the commit summary and the stored rows.
 */
package com.ralbetix.health

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.ralbetix.health.core.auth.AuthService
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.core.backup.Backup
import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.print.DocumentPrinter
import com.ralbetix.health.data.DrugRepository
import com.ralbetix.health.data.InvoiceRepository
import com.ralbetix.health.data.PatientMedicationRepository
import com.ralbetix.health.data.PatientRepository
import com.ralbetix.health.modules.AdminModule
import com.ralbetix.health.ui.theme.AstridTheme
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xssf.usermodel.XSSFWorkbook

@OptIn(ExperimentalTestApi::class)
class AdminTest {

    @Test
    fun addsAUserWhoCanSignInAfterATakenUsernameIsRefused() = runComposeUiTest {
        freshDb(signInAdmin = true)
        setContent { AstridTheme { AdminModule() } }
        onNodeWithText("Username").performTextInput("admin")
        onNodeWithText("Password").performTextInput("secret1")
        onNodeWithText("Full name").performTextInput("Rita Auma")
        onNodeWithText("Receptionist").performClick()
        onNodeWithText("Add user").performClick()
        onNodeWithText("That username is already taken.").assertExists()
        // Only the username is replaced; password, full name and role keep their earlier input for
        // the second attempt.
        onNodeWithText("Username").performTextReplacement("rita")
        onNodeWithText("Add user").performClick()
        assertEquals("Receptionist", AuthService.login("rita", "secret1")?.roleName)
        onNodeWithText("Rita Auma").assertExists()
    }

    @Test
    fun brandingReachesTheLetterhead() = runComposeUiTest {
        freshDb(signInAdmin = true)
        setContent { AstridTheme { AdminModule() } }
        onNodeWithText("Branding").performClick()
        onNodeWithText("Facility name").performTextReplacement("Kisoro Clinic")
        onNodeWithText("Address").performTextReplacement("Plot 4, Kisoro")
        onNodeWithText("Save branding").performClick()
        val admin = Session.user!!.id
        val patient = PatientRepository.register(admin, "Grace", "Nakato", "F", null, null, null)
        InvoiceRepository.create(admin, patient.id, "Consultation", 1500)
        // The invoice is printed to PDF and loaded back, so the branding is checked in the
        // document's text rather than on screen.
        val text = PDDocument.load(DocumentPrinter.printInvoice(InvoiceRepository.list().first())).use { PDFTextStripper().getText(it) }
        assertTrue("Kisoro Clinic" in text && "Plot 4, Kisoro" in text, text)
    }

    @Test
    fun backUpNowListsTheBackup() = runComposeUiTest {
        freshDb(signInAdmin = true)
        // Re-initialises the database under the user's home `AstridHealth` folder before the
        // backup is taken.
        Db.init(File(System.getProperty("user.home"), "AstridHealth"))
        setContent { AstridTheme { AdminModule() } }
        onNodeWithText("Backup").performClick()
        onNodeWithText("Back up now").performClick()
        // Takes the first entry of `Backup.list()` as the backup just made, and expects both its
        // full path and its name on screen.
        val newest = Backup.list().first()
        onNodeWithText("Backed up to ${newest.absolutePath}").assertExists()
        onNodeWithText(newest.name).assertExists()
    }

    @Test
    fun branchWorkbookIsPreviewedAndCommittedWithItsCounts() = runComposeUiTest {
        freshDb(signInAdmin = true)
        // Four sheets: 2 + 1 patients across two patient sheets, 3 medicine rows of which
        // "amoxicillin" repeats "Amoxicillin" in another case, and 2 links of which only "Grace
        // Nakato" names a real patient.
        val file = File.createTempFile("branch", ".xlsx")
        XSSFWorkbook().use { wb ->
            mapOf(
                "Patients" to listOf(listOf("First Name", "Last Name", "Sex"), listOf("Grace", "Nakato", "F"), listOf("John", "Okello", "M")),
                "Patients 2" to listOf(listOf("First Name", "Last Name", "Sex"), listOf("Anna", "Akello", "F")),
                "Medicines" to listOf(listOf("Medicine", "Price"), listOf("Amoxicillin", "500"), listOf("Paracetamol", "100.50"), listOf("amoxicillin", "500")),
                "Links" to listOf(listOf("Patient Name", "Medicine", "Notes"), listOf("Grace Nakato", "Amoxicillin", "1x3"), listOf("Nobody Here", "Paracetamol", "")),
            ).forEach { (name, rows) ->
                val sheet = wb.createSheet(name)
                // Row index 0 is the header row, and every cell is written as a string, including
                // the prices.
                rows.forEachIndexed { r, cells -> sheet.createRow(r).let { row -> cells.forEachIndexed { c, v -> row.createCell(c).setCellValue(v) } } }
            }
            file.outputStream().use { wb.write(it) }
        }
        setContent { AstridTheme { AdminModule() } }
        onNodeWithText("Branch import").performClick()
        onNodeWithText("Branch workbook").performTextInput(file.path)
        onNodeWithText("Preview").performClick()
        // The preview lists the sheet with the kind it was recognised as and its data-row count,
        // 3, before any duplicates are dropped.
        onNodeWithText("Medicines — medicines, 3 rows").assertExists()
        onNodeWithText("Medication links (2)").assertExists()
        onNodeWithText("Commit").performClick()
        // Expected counts: patients 2 + 1 = 3; medicines 3 − 1 case-insensitive duplicate = 2;
        // links 1 attached, plus 1 ("Nobody Here") with no patient.
        onNodeWithText("Patients imported: 3 · medicines imported: 2 · duplicate medicines skipped: 1 · links attached: 1 · links without a matching patient: 1").assertExists()
        val grace = PatientRepository.search("Grace Nakato").single()
        // The link row's "Amoxicillin" is attached to Grace.
        assertEquals(listOf("Amoxicillin"), PatientMedicationRepository.listForPatient(grace.id).map { it.drugName })
        // The text price "100.50" is stored as the whole number 100.
        assertEquals(100L, DrugRepository.search("Paracetamol").single().price)
    }
}
