/*
 * Reads the first sheet of a patient workbook into ParsedPatientRow values, then saves accepted
 * rows through PatientRepository.register in commit. parse opens the file, takes headers from
 * ExcelUtil.headerRow and hands off to parseSheet, which finds columns by matching headers against
 * the synonym lists. Problems come back as PatientParseResult.fatalError or skip messages rather
 * than as exceptions. Parsing and committing are separate calls, so a caller can show the parsed
 * rows before saving them.
 */
package com.ralbetix.health.core.importer

import com.ralbetix.health.data.PatientRepository
import java.io.File
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/** Patient workbook parser. */
object PatientImporter {

    private val FIRST_NAME_SYNONYMS = listOf("first name", "firstname", "given name")
    private val LAST_NAME_SYNONYMS = listOf("last name", "lastname", "surname", "family name")
    private val FULL_NAME_SYNONYMS = listOf("full name", "patient name", "name")
    private val SEX_SYNONYMS = listOf("sex", "gender")
    private val DOB_SYNONYMS = listOf("date of birth", "dob", "birth date", "birthdate")
    private val PHONE_SYNONYMS = listOf("phone", "mobile", "contact", "tel")
    private val DISTRICT_SYNONYMS = listOf("district", "address", "location")

    fun parse(file: File): PatientParseResult {
        val workbook = try {
            WorkbookFactory.create(file)
        } catch (e: Exception) {
            return PatientParseResult(emptyList(), emptyList(), "Couldn't open this file as Excel: ${e.message}")
        }
        workbook.use { wb ->
            val sheet = wb.getSheetAt(0)
            val headers = ExcelUtil.headerRow(sheet)
                ?: return PatientParseResult(emptyList(), emptyList(), "The first sheet appears to be empty.")
            return parseSheet(sheet, headers)
        }
    }

    internal fun parseSheet(sheet: Sheet, headers: List<String>): PatientParseResult {
        val firstCol = ExcelUtil.findColumn(headers, FIRST_NAME_SYNONYMS)
        val lastCol = ExcelUtil.findColumn(headers, LAST_NAME_SYNONYMS)
        // A full-name column is looked up only when no first-name column exists; in that case any
        // last-name column found is ignored.
        val fullCol = if (firstCol == null) ExcelUtil.findColumn(headers, FULL_NAME_SYNONYMS) else null

        if (firstCol == null && fullCol == null) {
            return PatientParseResult(emptyList(), emptyList(),
                "Couldn't find a name column (tried First/Last Name, or a single Name column). " +
                        "Make sure the first row has column headers.")
        }

        val sexCol = ExcelUtil.findColumn(headers, SEX_SYNONYMS)
        val dobCol = ExcelUtil.findColumn(headers, DOB_SYNONYMS)
        val phoneCol = ExcelUtil.findColumn(headers, PHONE_SYNONYMS)
        val districtCol = ExcelUtil.findColumn(headers, DISTRICT_SYNONYMS)

        val rows = mutableListOf<ParsedPatientRow>()
        val skipped = mutableListOf<String>()

        // Row 0 holds the headers and lastRowNum is a zero-based index, so a sheet with only a
        // header row gives the empty range 1..0 and an empty result with no error.
        for (r in 1..sheet.lastRowNum) {
            val row = sheet.getRow(r) ?: continue
            // Converts the zero-based index to the row number a spreadsheet shows, so r = 4 is
            // reported as "Row 5".
            val displayRow = r + 1

            val (first, last) = if (firstCol != null) {
                val f = ExcelUtil.text(row.getCell(firstCol)).trim()
                val l = if (lastCol != null) ExcelUtil.text(row.getCell(lastCol)).trim() else ""
                f to l
            } else {
                val full = ExcelUtil.text(row.getCell(fullCol!!)).trim()
                // Splits at the first space only, so "Mary Ann Okello" gives first "Mary" and last
                // "Ann Okello", while a single word leaves last empty, which later becomes "—".
                val parts = full.split(" ", limit = 2)
                parts.getOrElse(0) { "" } to parts.getOrElse(1) { "" }
            }

            if (first.isBlank()) {
                // Fully blank rows are dropped silently; only rows that have other data but no
                // first name are reported.
                if (!ExcelUtil.isBlankRow(row)) skipped += "Row $displayRow: no name — skipped"
                continue
            }

            val sexRaw = sexCol?.let { ExcelUtil.text(row.getCell(it)).trim().lowercase() }.orEmpty()
            // Any value starting with "m", such as "male" or "M", gives "M"; everything else,
            // including an empty cell or no sex column, gives "F".
            val sex = if (sexRaw.startsWith("m")) "M" else "F"

            rows += ParsedPatientRow(
                displayRow,
                first,
                last.ifBlank { "—" },
                sex,
                optionalText(row, dobCol),
                optionalText(row, phoneCol),
                optionalText(row, districtCol)
            )
        }
        return PatientParseResult(rows, skipped, null)
    }

    /**
     * Returns null both when the column was not found and when the cell text is blank after
     * trimming.
     */
    private fun optionalText(row: Row, col: Int?): String? =
        col?.let { ExcelUtil.text(row.getCell(it)).trim().ifBlank { null } }

    /**
     * Calls register once per row, in list order, under the same actorUserId, and reports
     * rows.size as the count.
     */
    fun commit(actorUserId: String, rows: List<ParsedPatientRow>): PatientCommitResult {
        for (row in rows) {
            PatientRepository.register(
                actorUserId,
                row.firstName,
                row.lastName,
                row.sex,
                row.dateOfBirth,
                row.phone,
                row.district
            )
        }
        return PatientCommitResult(rows.size)
    }

    /** Writes a downloadable patient-import template. */
    fun writeTemplate(destination: File) {
        val wb = XSSFWorkbook()
        val sheet = wb.createSheet("Patients")
        val header = sheet.createRow(0)
        listOf("First Name", "Last Name", "Sex", "Date of Birth", "Phone", "District").forEachIndexed { i, h ->
            header.createCell(i).setCellValue(h)
        }
        val sample = sheet.createRow(1)
        listOf("Grace", "Nakato", "F", "1990-04-12", "0700000000", "Wakiso").forEachIndexed { i, v ->
            sample.createCell(i).setCellValue(v)
        }
        // Columns 0 to 5 match the six header cells written above.
        for (c in 0..5) sheet.autoSizeColumn(c)
        destination.outputStream().use { wb.write(it) }
        wb.close()
    }
}
