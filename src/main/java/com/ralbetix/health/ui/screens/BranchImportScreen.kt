/*
 * Lets a user pick a branch workbook, preview what would be imported, and then commit that
 * preview. Preview reads the file through BranchDataImporter into a BranchImportPreview held as
 * state. Commit is enabled only for a preview without a workbook-level fatal error, and it passes
 * that same preview object to commit, so a preview must come before any commit. previewLines
 * flattens the preview into keyed text lines for the list.
 */
package com.ralbetix.health.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.core.importer.BranchDataImporter
import com.ralbetix.health.core.importer.BranchImportPreview
import com.ralbetix.health.ui.theme.glass
import java.io.File

/** Branch data import: preview a branch workbook sheet by sheet, then commit it. */
@Composable
fun BranchImportScreen() {
    // The path as typed or chosen through FileField. It is read only when Preview is pressed.
    var path by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<BranchImportPreview?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FileField("Branch workbook", path, { path = it })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Builds a new preview from the current path and clears the last commit summary.
            OutlinedButton(onClick = { preview = BranchDataImporter.preview(File(path)); message = null }) { Text("Preview") }
            // A preview with a workbook-level fatal error leaves this null, which disables Commit.
            val ready = preview?.takeIf { it.fatalError == null }
            // Needs a signed-in user. After the counts are shown the preview is cleared, which
            // disables Commit again until another preview is made.
            Button(enabled = ready != null, onClick = {
                val r = BranchDataImporter.commit(Session.user!!.id, ready!!)
                message = "Patients imported: ${r.patientsImported} · medicines imported: ${r.medicinesImported} · " +
                    "duplicate medicines skipped: ${r.medicinesSkippedDuplicate} · links attached: ${r.medicationLinksLinked} · " +
                    "links without a matching patient: ${r.medicationLinksUnmatched}"
                preview = null
            }) { Text("Commit") }
        }
        Message(message)
        preview?.let { p ->
            Message(p.fatalError ?: p.patients?.fatalError, error = true)
            LazyColumn(Modifier.fillMaxSize().glass(corner = 12, elevated = false).padding(12.dp)) {
                // Keys come from previewLines and are unique per line. A key starting with "h"
                // marks a section heading.
                keyedItems(previewLines(p), { it.first }) { (key, text) ->
                    val heading = key.startsWith("h")
                    Text(text, style = if (heading) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp))
                }
            }
        }
    }
}

/** The preview as keyed lines: the sheets, then each parsed section with its rows and skipped rows. */
private fun previewLines(p: BranchImportPreview): List<Pair<String, String>> {
    val lines = mutableListOf<Pair<String, String>>()
    // Adds a heading keyed "h" plus the name, then one line per row and per skipped row, keyed by
    // name and index, with skipped rows numbered after the rows. For example, Patients with 2 rows
    // and 1 skipped gives "Patients (2, 1 skipped)", then keys Patients0, Patients1 and Patients2.
    // Section names begin with a capital, so row keys never look like headings.
    fun section(name: String, rows: List<String>, skipped: List<String>) {
        lines += "h$name" to "$name (${rows.size}" + (if (skipped.isEmpty()) ")" else ", ${skipped.size} skipped)")
        (rows + skipped).forEachIndexed { i, text -> lines += "$name$i" to text }
    }
    // Sheet kinds show as their enum name in lowercase with underscores turned into spaces, so
    // FOO_BAR reads "foo bar".
    section("Sheets", p.sheets.map { "${it.name} — ${it.kind.name.lowercase().replace('_', ' ')}, ${it.rowCount} rows" }, emptyList())
    // A missing patients section gives no rows and no skipped rows, so its heading reads "Patients
    // (0)".
    section("Patients", p.patients?.rows.orEmpty().map { "Row ${it.rowNumber}: ${it.firstName} ${it.lastName} (${it.sex})" }, p.patients?.skipped.orEmpty())
    section("Medicines", p.medicines?.rows.orEmpty().map { "Row ${it.rowNumber}: ${it.name}" }, p.medicines?.skipped.orEmpty())
    section("Medication links", p.medicationLinks.map { "Row ${it.rowNumber}: ${it.patientName} — ${it.drugName}" }, emptyList())
    return lines
}
