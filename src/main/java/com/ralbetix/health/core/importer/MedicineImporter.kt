/*
 * Turns the first sheet of a workbook into medicine rows and saves them to the drug repository.
 * parse opens the file, finds the header row and the columns, and collects one ParsedDrugRow per
 * named row plus a message for each row it drops; a fatal problem ends it early with two empty
 * lists and an error text. commit then takes those rows and adds each one whose name the
 * repository doesn't already hold, counting imports and duplicates. writeTemplate writes a
 * separate four-column workbook with one sample row.
 */
package com.ralbetix.health.core.importer

import com.ralbetix.health.data.DrugRepository
import java.io.File
import java.io.FileOutputStream
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Reads medicines from the first sheet of an Excel file by guessing which
 * column is which from common names ("Name", "Drug", "Medicine", "Generic",
 * "Item", ...). Spreadsheets rarely follow one exact template, so we match
 * any number of reasonable synonyms per field instead.
 *
 * [commit] skips rows whose name already exists in the drug repository.
 */
object MedicineImporter {

    /**
     * Synonym lists are matched against the header row. Only the name column is required: if any
     * of the other three is absent, its field becomes null, or the price becomes 0.
     */
    private val NAME_SYNONYMS = listOf("name", "medicine", "drug", "generic", "item")
    private val STRENGTH_SYNONYMS = listOf("strength", "dosage", "dose")
    private val FORM_SYNONYMS = listOf("form", "type")
    private val PRICE_SYNONYMS = listOf("price", "cost", "amount", "rate")

    fun parse(file: File): ParseResult {
        val workbook = try {
            WorkbookFactory.create(file)
        } catch (e: Exception) {
            // Any failure to open the workbook, whatever its cause, is returned as a fatal error
            // rather than thrown. If the exception has no message, the text shows "null".
            return ParseResult(emptyList(), emptyList(), "Couldn't open this file as Excel: ${e.message}")
        }

        // use closes the workbook on every exit, including the early returns for an empty sheet or
        // a missing name column.
        workbook.use { wb ->
            val sheet = wb.getSheetAt(0)
            val headers = ExcelUtil.headerRow(sheet)
                ?: return ParseResult(emptyList(), emptyList(), "The first sheet appears to be empty.")

            val nameCol = ExcelUtil.findColumn(headers, NAME_SYNONYMS)
                ?: return ParseResult(
                    emptyList(), emptyList(),
                    "Couldn't find a column for the medicine name (tried: ${NAME_SYNONYMS.joinToString()}). Make sure the first row has column headers."
                )
            val strengthCol = ExcelUtil.findColumn(headers, STRENGTH_SYNONYMS)
            val formCol = ExcelUtil.findColumn(headers, FORM_SYNONYMS)
            val priceCol = ExcelUtil.findColumn(headers, PRICE_SYNONYMS)

            val rows = mutableListOf<ParsedDrugRow>()
            val skipped = mutableListOf<String>()

            // Data is read from index 1 onward, so index 0 is treated as the header row. Rows that
            // were never created come back null from getRow and are passed over with no message.
            for (r in 1..sheet.lastRowNum) {
                val row = sheet.getRow(r) ?: continue
                // POI numbers rows from 0, so index 4 is shown to users as row 5.
                val displayRow = r + 1

                val name = ExcelUtil.text(row.getCell(nameCol)).trim()
                if (name.isBlank()) {
                    // A nameless row is reported only when ExcelUtil.isBlankRow finds content in
                    // it, so fully empty rows leave no message.
                    if (!ExcelUtil.isBlankRow(row)) skipped.add("Row $displayRow: no name — skipped")
                    continue
                }

                // Only digits up to the decimal point are kept from the price, so "UGX 1,500" becomes
                // 1500 and 1500.5 becomes 1500. A blank price, or one too long for a Long, becomes 0.
                rows.add(
                    ParsedDrugRow(
                        rowNumber = displayRow,
                        name = name,
                        strength = strengthCol?.let { ExcelUtil.text(row.getCell(it)).trim().takeIf { v -> v.isNotBlank() } },
                        form = formCol?.let { ExcelUtil.text(row.getCell(it)).trim().takeIf { v -> v.isNotBlank() } },
                        price = ExcelUtil.wholeAmount(priceCol?.let { ExcelUtil.text(row.getCell(it)) }.orEmpty())
                    )
                )
            }
            return ParseResult(rows, skipped, null)
        }
    }

    /**
     * Rows are handled one at a time in list order, and each check is followed by its own insert.
     * A duplicate only raises the count and produces no per-row message, unlike parse's skipped
     * list.
     */
    fun commit(actorUserId: String, rows: List<ParsedDrugRow>): CommitResult {
        var imported = 0
        var skippedDuplicates = 0
        rows.forEach { row ->
            if (DrugRepository.existsByName(row.name)) {
                skippedDuplicates++
            } else {
                DrugRepository.add(actorUserId, row.name, row.form, row.strength, row.price)
                imported++
            }
        }
        return CommitResult(imported, skippedDuplicates)
    }

    fun writeTemplate(destination: File) {
        val wb = XSSFWorkbook()
        val sheet = wb.createSheet("Medicines")
        val header = sheet.createRow(0)
        header.createCell(0).setCellValue("Name")
        header.createCell(1).setCellValue("Strength")
        header.createCell(2).setCellValue("Form")
        header.createCell(3).setCellValue("Price (UGX)")

        val sample = sheet.createRow(1)
        sample.createCell(0).setCellValue("Paracetamol")
        sample.createCell(1).setCellValue("500 mg")
        sample.createCell(2).setCellValue("Tablet")
        // The sample price is written as a number, while every other cell holds text.
        sample.createCell(3).setCellValue(500.0)

        (0..3).forEach { sheet.autoSizeColumn(it) }

        // FileOutputStream replaces any existing file at destination, and use closes the stream
        // before the workbook itself is closed.
        FileOutputStream(destination).use { wb.write(it) }
        wb.close()
    }
}
