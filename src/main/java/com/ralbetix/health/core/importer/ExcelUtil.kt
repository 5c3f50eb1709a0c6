package com.ralbetix.health.core.importer

import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet

/** Shared Apache POI cell/row helpers for the branch-importer parsers (medicines + patients). */
object ExcelUtil {

    /** Returns the (already lowercased+trimmed) header cell values of the first row, or null if the sheet is empty. */
    fun headerRow(sheet: Sheet): List<String>? {
        val header = sheet.firstOrNull() ?: return null
        // Missing cells become blanks so list positions stay equal to column indices.
        return (0 until header.lastCellNum).map { text(header.getCell(it, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)).trim().lowercase() }
    }

    /** Index of the first header containing any of [synonyms], or null. */
    fun findColumn(headers: List<String>, synonyms: List<String>): Int? {
        // Substring match: the leftmost header containing any synonym wins, even over a later
        // exact match.
        val index = headers.indexOfFirst { header -> synonyms.any { header.contains(it) } }
        return index.takeIf { it >= 0 }
    }

    /** Reads any cell type to a string; date cells render as yyyy-MM-dd, numerics that are whole without ".0". */
    fun text(cell: Cell?): String {
        if (cell == null) return ""
        return when (cell.cellType) {
            CellType.STRING -> cell.stringCellValue
            CellType.NUMERIC -> {
                val value = cell.numericCellValue
                // Date-formatted cells hold day serials, so they read as their date. Whole numbers
                // drop the fraction, so 42.0 reads "42" while 2.5 stays "2.5"
                // and 12500000.5 reads "12500000.5", not "1.25000005E7".
                if (DateUtil.isCellDateFormatted(cell)) cell.localDateTimeCellValue.toLocalDate().toString()
                else numberText(value)
            }
            CellType.BOOLEAN -> cell.booleanCellValue.toString()
            // Tries the formula's cached string first; a numeric result reads like a plain numeric
            // cell, so 42.0 reads "42".
            CellType.FORMULA -> runCatching { cell.stringCellValue }.getOrElse {
                runCatching { numberText(cell.numericCellValue) }.getOrDefault("")
            }
            else -> ""
        }
    }

    private fun numberText(value: Double): String =
        if (value == value.toLong().toDouble()) value.toLong().toString() else value.toBigDecimal().toPlainString()

    /**
     * A price as a whole amount: the digits up to its decimal point, so "UGX 1,500" and 1500.5 both
     * give 1500. No digits, or too many for a Long, give 0.
     */
    fun wholeAmount(text: String): Long =
        text.filter { it.isDigit() || it == '.' }.trimStart('.').substringBefore('.').toLongOrNull() ?: 0L

    /** True when every cell of [row] is blank. */
    fun isBlankRow(row: Row): Boolean =
        (row.firstCellNum.toInt() until row.lastCellNum.toInt()).all { text(row.getCell(it)).isBlank() }
}
