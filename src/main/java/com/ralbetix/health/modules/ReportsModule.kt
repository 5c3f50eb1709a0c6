/*
 * Lists saved patient reports, lets the signed-in user write a new one for a chosen patient, and
 * prints any listed report. ReportsModule keeps the list, the form fields and one status message
 * as remembered state. Saving goes through ReportRepository and then re-reads the whole list.
 * Printing hands the report to DocumentPrinter and shows the outcome on the same status line.
 */
package com.ralbetix.health.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.core.print.DocumentPrinter
import com.ralbetix.health.data.Patient
import com.ralbetix.health.data.ReportRepository
import com.ralbetix.health.ui.screens.GlassCard
import com.ralbetix.health.ui.screens.Message
import com.ralbetix.health.ui.screens.ModuleScreen
import com.ralbetix.health.ui.screens.PatientPicker
import com.ralbetix.health.ui.screens.keyedItems
import com.ralbetix.health.ui.theme.glass

/** Patient reports: the list, writing one for a patient, and printing one as a PDF. */
@Composable
fun ReportsModule() {
    // This returns before any state is remembered, so with no signed-in user nothing is drawn.
    // user.id becomes the author of every saved report.
    val user = Session.user ?: return
    // Loaded once on first composition and re-read only after a save here.
    var reports by remember { mutableStateOf(ReportRepository.list()) }
    var patient by remember { mutableStateOf<Patient?>(null) }
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // The text and error flag are shared by the form check, the save and the print buttons. The
    // latest outcome replaces the previous one.
    var status by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    ModuleScreen("Reports") {
        GlassCard {
            Text("Write a report", style = MaterialTheme.typography.titleMedium)
            PatientPicker(patient, { patient = it })
            OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(body, { body = it }, label = { Text("Report") }, minLines = 3, modifier = Modifier.fillMaxWidth())
            // A report needs a patient and a non-blank title; the body may be empty. On refusal
            // the form keeps what was typed.
            Button(onClick = {
                val chosen = patient
                status = if (chosen == null || title.isBlank()) {
                    "Choose a patient and give the report a title." to true
                } else {
                    ReportRepository.create(user.id, chosen.id, title, body)
                    // Re-read after create so the new report appears in the list.
                    reports = ReportRepository.list()
                    // Clearing the patient, title and body readies the form for the next report. A
                    // repeat click is then refused instead of saving the same report twice.
                    patient = null
                    title = ""
                    body = ""
                    "Report saved." to false
                }
            }) { Text("Save report") }
        }
        // Drawn between the form and the list, so it shows save and print outcomes alike.
        status?.let { Message(it.first, it.second) }
        // weight lets the list fill the height left below the form and the message.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            keyedItems(reports, { it.id }) { report ->
                Row(
                    Modifier.fillMaxWidth().glass(corner = 12, elevated = false).padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(report.title, style = MaterialTheme.typography.titleSmall)
                        Text(
                            "${report.patientName} (${report.patientNumber}) · ${report.authorName} · ${DocumentPrinter.dateLabel(report.createdAt)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // runCatching turns any exception from printReport into an error message
                    // carrying its text. On success, the message names the path of what was saved.
                    TextButton(onClick = {
                        status = runCatching { DocumentPrinter.printReport(report) }
                            .fold({ "Saved ${report.title} to ${it.absolutePath}" to false }, { "Couldn't print ${report.title}: ${it.message}" to true })
                    }) { Text("Print") }
                }
            }
        }
    }
}
