/*
 * Tests the patients screen: register, search, edit and delete, then spreadsheet import. Clicks go
 * through `click`, which scrolls the node into view first because parts of the form can sit below
 * the fold. The first test checks that search matches part of a surname and a full name in lower
 * case. The second builds a workbook with Apache POI: it checks that a non-Excel file is refused,
 * that the preview reports skipped rows and parsed values, and that commit adds only the valid
 * rows beside an existing patient.
 */
package com.ralbetix.health

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.data.PatientRepository
import com.ralbetix.health.modules.PatientsModule
import com.ralbetix.health.ui.theme.AstridTheme
import java.io.File
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import org.apache.poi.xssf.usermodel.XSSFWorkbook

@OptIn(ExperimentalTestApi::class)
class PatientsTest {

    /**
     * Scrolls before clicking, since a button off screen would not receive the click.
     */
    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun registerThenFindByPartAndFullNameEditAndDelete() = runComposeUiTest {
        freshDb(signInAdmin = true)
        setContent { AstridTheme { PatientsModule() } }
        onNodeWithText("First name").performTextInput("Grace")
        onNodeWithText("Last name").performTextInput("Nakato")
        click("Male")
        onNodeWithText("Date of birth (yyyy-MM-dd)").performTextInput("1990-04-12")
        click("Register")
        val p = PatientRepository.search("akat").single()
        assertEquals(listOf("Grace", "M", "1990-04-12"), listOf(p.firstName, p.sex, p.dateOfBirth))
        assertEquals(p.id, PatientRepository.search("grace nakato").single().id)
        onNodeWithText("Registered ${p.number} Grace Nakato.").assertExists()

        onNodeWithText("Search by name, number or phone").performTextInput("Grace Nakato")
        click("${p.number}  Grace Nakato")
        onNodeWithText("None recorded.").assertExists()
        onNodeWithText("Phone").performTextInput("0700123456")
        // The photo path is stored as typed, and nothing reads the file.
        onNodeWithText("Photo file").performTextInput("/tmp/grace.png")
        click("Save changes")
        assertEquals(listOf("0700123456", "/tmp/grace.png"), PatientRepository.search("grace").single().let { listOf(it.phone, it.photoPath) })

        // Delete needs the confirmation on the next line before the patient is removed.
        click("Delete…")
        click("Yes, delete")
        assertEquals(0, PatientRepository.count())
    }

    @Test
    fun importShowsRowsSkippedRowsAndErrorsThenCommits() = runComposeUiTest {
        freshDb(signInAdmin = true)
        val admin = Session.user!!.id
        // Registers "Old One" and "Kept One", then deletes the first, so "Kept One" is the only
        // patient in search results before the import.
        val first = listOf("Old", "Kept").map { PatientRepository.register(admin, it, "One", "M", null, null, null) }.first()
        PatientRepository.delete(admin, first.id, first.number)
        val book = File.createTempFile("patients", ".xlsx")
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet()
            // The header is row 1. "Mary Jane Doe" is row 2, the nameless row is row 3, and "Ali"
            // with sex "male" and no phone is row 4.
            listOf(listOf("Name", "Sex", "Phone"), listOf("Mary Jane Doe", "f", "0711"), listOf("", "m", "0722"), listOf("Ali", "male", ""))
                .forEachIndexed { r, cells -> sheet.createRow(r).let { row -> cells.forEachIndexed { c, v -> row.createCell(c).setCellValue(v) } } }
            sheet.getRow(0).createCell(3).setCellValue("Date of birth")
            // Only row 2 gets a birth date, written as a date value with a date format rather than
            // as text.
            sheet.getRow(1).createCell(3).apply { setCellValue(LocalDate.of(1990, 4, 12)); cellStyle = wb.createCellStyle().apply { dataFormat = 14 } }
            book.outputStream().use { wb.write(it) }
        }
        setContent { AstridTheme { PatientsModule() } }
        // A text file named `.xlsx` is refused with the Excel error.
        onNodeWithText("Workbook").performTextInput(File.createTempFile("not", ".xlsx").apply { writeText("plain") }.path)
        click("Import")
        onNodeWithText("Couldn't open this file as Excel", substring = true).assertExists()

        onNodeWithText("Workbook").performTextReplacement(book.path)
        click("Import")
        // Row numbers count from the header as row 1, so the blank name at index 2 is reported as
        // row 3.
        onNodeWithText("Row 3: no name — skipped").assertExists()
        // Lower-case "f" becomes "F", and the date cell reads as 1990-04-12.
        onNodeWithText("Row 2: Mary Jane Doe, F, 1990-04-12, 0711").assertExists()
        click("Commit")
        onNodeWithText("Imported 2 patients.").assertExists()
        onNodeWithText("  Ali —", substring = true).assertExists()
        // Two rows are imported. The one-word "Ali" gets the full name "Ali —", and the deleted
        // "Old One" does not appear.
        assertEquals(listOf("Ali —", "Kept One", "Mary Jane Doe"), PatientRepository.search("").map { it.fullName }.sorted())
    }
}
