package com.ralbetix.health.modules

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralbetix.health.core.auth.Permissions
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.core.importer.PatientImporter
import com.ralbetix.health.core.importer.PatientParseResult
import com.ralbetix.health.data.Patient
import com.ralbetix.health.data.PatientMedicationRepository
import com.ralbetix.health.data.PatientRepository
import com.ralbetix.health.ui.screens.Avatar
import com.ralbetix.health.ui.screens.FileField
import com.ralbetix.health.ui.screens.GenderChoice
import com.ralbetix.health.ui.screens.GlassCard
import com.ralbetix.health.ui.screens.Message
import com.ralbetix.health.ui.screens.ModuleScreen
import com.ralbetix.health.ui.screens.keyedItems
import com.ralbetix.health.ui.theme.Palette
import com.ralbetix.health.ui.theme.glass
import java.io.File

/** Runs a repository call and returns the line to show; what it throws is shown as an error. */
private typealias Act = (() -> String) -> Unit

/**
 * Patients: search the list, see a patient's known medications and, with patients.write,
 * register, edit (with a photo), delete and import patients.
 */
@Composable
fun PatientsModule() {
    val canWrite = Session.user?.can(Permissions.PATIENTS_WRITE) == true
    var query by remember { mutableStateOf("") }
    var version by remember { mutableStateOf(0) }
    val patients = remember(query, version) { PatientRepository.search(query) }
    var selected by remember { mutableStateOf<Patient?>(null) }
    var status by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val act: Act = { block ->
        status = try {
            block() to false
        } catch (e: Exception) {
            (e.message ?: e.toString()) to true
        }
        version++
    }
    ModuleScreen("Patients") {
        Message(status?.first, status?.second == true)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    query, { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Search by name, number or phone") },
                )
                if (patients.isEmpty()) Text("No patients found.", style = MaterialTheme.typography.bodySmall)
                LazyColumn(Modifier.fillMaxWidth().glass()) {
                    keyedItems(patients, { it.id }) { p -> PatientLine(p, p.id == selected?.id) { selected = p } }
                }
            }
            Column(Modifier.width(420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (canWrite) PatientForm(selected, { selected = it }, act)
                selected?.let { KnownMedications(it) }
                if (canWrite) PatientImport(act)
            }
        }
    }
}

/** One list row: avatar, number and name, then sex, date of birth, phone and district. */
@Composable
private fun PatientLine(p: Patient, isSelected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .background(if (isSelected) Palette.astridBlue.copy(alpha = 0.12f) else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(p.photoPath, p.sex)
        Column {
            Text("${p.number}  ${p.fullName}", style = MaterialTheme.typography.titleMedium)
            Text(
                listOf(p.sex, p.dateOfBirth ?: "no date of birth", p.phone ?: "no phone", p.district ?: "no district").joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Registers a new patient, or edits, gives a photo to, or deletes the [selected] one. */
@Composable
private fun PatientForm(selected: Patient?, onSelected: (Patient?) -> Unit, act: Act) {
    val blank = Patient("", "", "", "", "F", null, null, null, null)
    var form by remember(selected?.id) { mutableStateOf(selected ?: blank) }
    var confirmDelete by remember(selected?.id) { mutableStateOf(false) }
    val actorId = Session.user!!.id
    GlassCard(Modifier.fillMaxWidth()) {
        Text(if (selected == null) "Register a patient" else "Edit ${selected.number}", style = MaterialTheme.typography.titleMedium)
        @Composable
        fun field(label: String, value: String?, onValue: (String) -> Unit) =
            OutlinedTextField(value.orEmpty(), onValue, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        field("First name", form.firstName) { form = form.copy(firstName = it) }
        field("Last name", form.lastName) { form = form.copy(lastName = it) }
        GenderChoice(form.sex) { form = form.copy(sex = it) }
        field("Date of birth (yyyy-MM-dd)", form.dateOfBirth) { form = form.copy(dateOfBirth = it) }
        field("Phone", form.phone) { form = form.copy(phone = it) }
        field("District", form.district) { form = form.copy(district = it) }
        if (selected != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Avatar(form.photoPath, form.sex, 48.dp)
                FileField("Photo file", form.photoPath.orEmpty(), { form = form.copy(photoPath = it.ifBlank { null }) }, modifier = Modifier.weight(1f))
            }
            TextButton(onClick = { form = form.copy(photoPath = null) }) { Text("Clear photo") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (selected == null) {
                Button(onClick = {
                    act {
                        val p = form.run { PatientRepository.register(actorId, firstName, lastName, sex, dateOfBirth, phone, district) }
                        form = blank
                        "Registered ${p.number} ${p.fullName}."
                    }
                }) { Text("Register") }
            } else {
                Button(onClick = {
                    act {
                        form.run { PatientRepository.update(actorId, id, firstName, lastName, sex, dateOfBirth, phone, district, photoPath) }
                        onSelected(form)
                        "Saved ${form.number} ${form.fullName}."
                    }
                }) { Text("Save changes") }
                OutlinedButton(onClick = { confirmDelete = true }) { Text("Delete…") }
                TextButton(onClick = { onSelected(null) }) { Text("New patient") }
            }
        }
        if (selected != null && confirmDelete) {
            val label = "${selected.number} ${selected.fullName}"
            Text("Delete $label?", color = Palette.coral)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    act {
                        PatientRepository.delete(actorId, selected.id, label)
                        onSelected(null)
                        "Deleted $label."
                    }
                }) { Text("Yes, delete") }
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            }
        }
    }
}

/** The medications [patient] is known to take, newest first. */
@Composable
private fun KnownMedications(patient: Patient) {
    val medications = remember(patient.id) { PatientMedicationRepository.listForPatient(patient.id) }
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Known medications of ${patient.fullName}", style = MaterialTheme.typography.titleMedium)
        if (medications.isEmpty()) Text("None recorded.", style = MaterialTheme.typography.bodySmall)
        LazyColumn(Modifier.heightIn(max = 200.dp)) {
            keyedItems(medications, { it.id }) { m ->
                Text("${m.drugName}${m.notes?.let { " ($it)" }.orEmpty()} · ${m.source}, ${m.recordedAt}")
            }
        }
    }
}

/** Writes the import template, reads a workbook into a preview, and commits its rows. */
@Composable
private fun PatientImport(act: Act) {
    var templatePath by remember { mutableStateOf("") }
    var workbookPath by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<PatientParseResult?>(null) }
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Import patients", style = MaterialTheme.typography.titleMedium)
        FileField("Template file", templatePath, { templatePath = it }, save = true)
        Button(onClick = { act { PatientImporter.writeTemplate(File(templatePath)); "Template written to $templatePath." } }) { Text("Template") }
        FileField("Workbook", workbookPath, { workbookPath = it })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                act {
                    val result = PatientImporter.parse(File(workbookPath))
                    preview = result
                    result.fatalError?.let { error(it) }
                    "Read ${result.rows.size} rows; ${result.skipped.size} skipped."
                }
            }) { Text("Import") }
            Button(enabled = !preview?.rows.isNullOrEmpty(), onClick = {
                act {
                    val imported = PatientImporter.commit(Session.user!!.id, preview!!.rows).imported
                    preview = null
                    "Imported $imported patients."
                }
            }) { Text("Commit") }
        }
        preview?.let { result ->
            LazyColumn(Modifier.heightIn(max = 240.dp)) {
                keyedItems(result.rows, { it.rowNumber }) { r ->
                    Text(
                        listOfNotNull("Row ${r.rowNumber}: ${r.firstName} ${r.lastName}", r.sex, r.dateOfBirth, r.phone, r.district).joinToString(", "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                keyedItems(result.skipped, { it }) { Message(it, error = true) }
            }
        }
    }
}
