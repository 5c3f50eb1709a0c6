/*
 * Reads an Excel workbook, sorts each sheet by its header words into patient, medicine,
 * medication-link or unrecognized sheets, and parses the first three kinds into rows. preview
 * opens the file, classifies every sheet that has a header row, merges patient and medicine
 * results across sheets, and returns a BranchImportPreview without writing anything. commit takes
 * that preview and writes it through the repositories: patients first, then medicines, then links.
 * Each link is resolved against the repositories by name during commit, never during preview.
 */
package com.ralbetix.health.core.importer

import com.ralbetix.health.data.DrugRepository
import com.ralbetix.health.data.PatientMedicationRepository
import com.ralbetix.health.data.PatientRepository
import java.io.File
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.WorkbookFactory

/**
 * Offline branch migration. Scans an uploaded workbook once and classifies each
 * sheet independently.
 *
 * Two entry points:
 * - [preview] parses and validates, writes nothing.
 * - [commit] writes the previewed rows.
 */
object BranchDataImporter {

    /**
     * A header that matches any of these marks the sheet as having a patient-name column, which
     * together with a drug-name column makes it a link sheet.
     */
    private val PATIENT_NAME_SYNONYMS = listOf("patient name", "patient", "first name", "full name")
    private val DRUG_NAME_SYNONYMS = listOf("medicine", "drug", "generic")
    /**
     * A bare "name" column says nothing about the sheet kind by itself; it counts only together
     * with the shape hints below.
     */
    private val PLAIN_NAME_SYNONYMS = listOf("name")

    // Header hints used to tell patient sheets and medicine sheets apart.
    private val PATIENT_SHAPE_SYNONYMS = listOf("sex", "gender", "date of birth", "dob", "phone")
    /**
     * These hints are tested with contains against each header, so a header such as "unit price"
     * also counts as a medicine hint.
     */
    private val MEDICINE_SHAPE_SYNONYMS = listOf("price", "cost", "strength", "form")
    /**
     * Notes are looked up only on link sheets and are optional there.
     */
    private val NOTES_SYNONYMS = listOf("notes", "dose", "dosage", "instructions")

    /**
     * An unreadable file gives a preview carrying an error message instead of an exception. Sheets
     * without a header row are skipped and do not appear in the classified list.
     */
    fun preview(file: File): BranchImportPreview {
        val workbook = try {
            WorkbookFactory.create(file)
        } catch (e: Exception) {
            // Empty lists and null results mean a commit on this preview writes nothing.
            return BranchImportPreview(emptyList(), null, null, emptyList(), "Couldn't open this file as Excel: ${e.message}")
        }
        return workbook.use { wb ->
            val classified = mutableListOf<ClassifiedSheet>()
            // Null means no sheet of this kind was seen, which is different from a sheet that
            // parsed to zero rows.
            var patients: PatientParseResult? = null
            var medicines: ParseResult? = null
            val medicationLinks = mutableListOf<MedicationLinkRow>()

            for (i in 0 until wb.numberOfSheets) {
                val sheet = wb.getSheetAt(i)
                val headers = ExcelUtil.headerRow(sheet) ?: continue

                val hasPatientName = ExcelUtil.findColumn(headers, PATIENT_NAME_SYNONYMS) != null
                val hasDrugName = ExcelUtil.findColumn(headers, DRUG_NAME_SYNONYMS) != null
                val hasPlainName = ExcelUtil.findColumn(headers, PLAIN_NAME_SYNONYMS) != null
                val looksLikePatients = PATIENT_SHAPE_SYNONYMS.any { s -> headers.any { it.contains(s) } }
                val looksLikeMedicines = MEDICINE_SHAPE_SYNONYMS.any { s -> headers.any { it.contains(s) } }

                // Branch order matters: a sheet with both a patient-name and a drug-name column is
                // a link sheet, whatever else it holds. A sheet with only a plain name column that
                // shows both patient and medicine hints fails both middle branches and is
                // UNRECOGNIZED.
                val kind = when {
                    hasPatientName && hasDrugName -> SheetKind.MEDICATION_LINKS
                    (hasPatientName || (hasPlainName && looksLikePatients)) && !looksLikeMedicines -> SheetKind.PATIENTS
                    (hasDrugName || (hasPlainName && looksLikeMedicines)) && !looksLikePatients -> SheetKind.MEDICINES
                    else -> SheetKind.UNRECOGNIZED
                }
                // POI's lastRowNum is the zero-based index of the last row, not a row count.
                classified.add(ClassifiedSheet(sheet.sheetName, kind, sheet.lastRowNum))

                // When patient rows from several sheets are merged, rows and skip notes are
                // concatenated in sheet order. The first non-null fatalError is kept.
                when (kind) {
                    // Patients, medicines and link sheets each accumulate across sheets.
                    SheetKind.PATIENTS -> patients = PatientImporter.parseSheet(sheet, headers).let { p ->
                        patients?.let { PatientParseResult(it.rows + p.rows, it.skipped + p.skipped, it.fatalError ?: p.fatalError) } ?: p
                    }
                    // Medicine results are merged the same way as patient results.
                    SheetKind.MEDICINES -> medicines = parseMedicineSheet(sheet, headers).let { m ->
                        medicines?.let { ParseResult(it.rows + m.rows, it.skipped + m.skipped, it.fatalError ?: m.fatalError) } ?: m
                    }
                    // Link rows are not checked against the parsed patients or medicines here.
                    SheetKind.MEDICATION_LINKS -> medicationLinks.addAll(parseLinkSheet(sheet, headers))
                    SheetKind.UNRECOGNIZED -> Unit
                }
            }
            // The error stays null on success, even if no sheet was recognized.
            BranchImportPreview(classified, patients, medicines, medicationLinks, null)
        }
    }

    /**
     * Each patient row is registered as it is. Only medicines are checked against existing names
     * before they are written.
     */
    fun commit(actorUserId: String, preview: BranchImportPreview): BranchImportResult {
        val patientsToImport = preview.patients?.rows.orEmpty()
        for (row in patientsToImport) {
            PatientRepository.register(actorUserId, row.firstName, row.lastName, row.sex, row.dateOfBirth, row.phone, row.district)
        }

        var medicinesImported = 0
        var medicinesSkipped = 0
        for (row in preview.medicines?.rows.orEmpty()) {
            // An existing name is counted as skipped, and the stored drug is left untouched.
            if (DrugRepository.existsByName(row.name)) {
                medicinesSkipped++
                continue
            }
            DrugRepository.add(actorUserId, row.name, row.form, row.strength, row.price)
            medicinesImported++
        }

        var linksImported = 0
        var linksSkippedUnmatched = 0
        for (link in preview.medicationLinks) {
            // Only link when exactly one patient matches the name.
            val matches = PatientRepository.search(link.patientName, limit = 5)
                .filter { it.fullName.equals(link.patientName, ignoreCase = true) }
            // With limit 5, the filter sees at most five search results. Zero exact matches and
            // two or more both count as unmatched.
            if (matches.size != 1) {
                linksSkippedUnmatched++
                continue
            }
            val patient = matches[0]
            // The drug is matched case-insensitively by name. If none matches, drugId stays null
            // and the link is still stored with the drug name as written in the sheet.
            val drugId = DrugRepository.search(link.drugName)
                .firstOrNull { it.name.equals(link.drugName, ignoreCase = true) }
                ?.id
            PatientMedicationRepository.add(patient.id, drugId, link.drugName, link.notes, source = "import")
            linksImported++
        }

        // The patient count is the number of rows submitted, because the results of register are
        // not checked.
        return BranchImportResult(patientsToImport.size, medicinesImported, medicinesSkipped, linksImported, linksSkippedUnmatched)
    }

    /**
     * A drug-name column is preferred over a plain "name" column. If the sheet has neither, the
     * result is empty and carries no error, and this function never sets fatalError.
     */
    private fun parseMedicineSheet(sheet: Sheet, headers: List<String>): ParseResult {
        val nameCol = ExcelUtil.findColumn(headers, DRUG_NAME_SYNONYMS)
            ?: ExcelUtil.findColumn(headers, PLAIN_NAME_SYNONYMS)
            ?: return ParseResult(emptyList(), emptyList(), null)
        val strengthCol = ExcelUtil.findColumn(headers, listOf("strength", "dosage", "dose"))
        val formCol = ExcelUtil.findColumn(headers, listOf("form", "type"))
        val priceCol = ExcelUtil.findColumn(headers, listOf("price", "cost", "amount", "rate"))

        val rows = mutableListOf<ParsedDrugRow>()
        val skipped = mutableListOf<String>()
        // Row 0 is the header. Data starts at index 1, and rowNumber adds one to give the row
        // number as shown in Excel, so index 1 is reported as row 2. A sheet with only a header
        // gives the empty range 1..0.
        for (rowIndex in 1..sheet.lastRowNum) {
            // getRow returns null for rows that were never written, and those rows are passed over
            // silently.
            val row = sheet.getRow(rowIndex) ?: continue
            val name = ExcelUtil.text(row.getCell(nameCol)).trim()
            if (name.isBlank()) {
                // Only rows that have other content but no name are reported. Fully blank rows
                // vanish without a note.
                if (!ExcelUtil.isBlankRow(row)) skipped += "Row ${rowIndex + 1}: no name — skipped"
                continue
            }
            // Price keeps only digits up to its decimal point, so "Rs 1,200" gives 1200 and 1500.5
            // gives 1500. A missing column, no digits, or too many digits for a Long gives 0.
            rows += ParsedDrugRow(
                rowNumber = rowIndex + 1,
                name = name,
                strength = strengthCol?.let { ExcelUtil.text(row.getCell(it)).trim().takeIf { v -> v.isNotBlank() } },
                form = formCol?.let { ExcelUtil.text(row.getCell(it)).trim().takeIf { v -> v.isNotBlank() } },
                price = ExcelUtil.wholeAmount(priceCol?.let { ExcelUtil.text(row.getCell(it)) } ?: ""),
            )
        }
        return ParseResult(rows, skipped, null)
    }

    /**
     * Both the patient and the drug column are required. Unlike in medicine sheets, rows missing
     * either value are dropped without any skip note.
     */
    private fun parseLinkSheet(sheet: Sheet, headers: List<String>): List<MedicationLinkRow> {
        val patientCol = ExcelUtil.findColumn(headers, PATIENT_NAME_SYNONYMS) ?: return emptyList()
        val drugCol = ExcelUtil.findColumn(headers, DRUG_NAME_SYNONYMS) ?: return emptyList()
        val notesCol = ExcelUtil.findColumn(headers, NOTES_SYNONYMS)

        val rows = mutableListOf<MedicationLinkRow>()
        for (rowIndex in 1..sheet.lastRowNum) {
            val row = sheet.getRow(rowIndex) ?: continue
            val patientName = ExcelUtil.text(row.getCell(patientCol)).trim()
            val drugName = ExcelUtil.text(row.getCell(drugCol)).trim()
            if (patientName.isBlank() || drugName.isBlank()) continue
            rows += MedicationLinkRow(
                rowNumber = rowIndex + 1,
                patientName = patientName,
                drugName = drugName,
                notes = notesCol?.let { ExcelUtil.text(row.getCell(it)).trim().takeIf { v -> v.isNotBlank() } },
            )
        }
        return rows
    }
}
