/*
 * Runs a consultation from start to finish. With no open encounter the module shows StartView,
 * where starting from today's queue or from a picked patient asks EncounterRepository for a new
 * encounter id. With an id it shows EncounterView, whose cards each load and save their own part
 * of that encounter straight through the repositories: SOAP draft, vitals, diagnoses and
 * prescription. Finalize closes the encounter, completes its queue entry if it has one, and
 * returns to StartView with a confirmation. The open id is only state remembered here, so it is
 * lost when the module leaves composition.
 */
package com.ralbetix.health.modules

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralbetix.health.core.auth.Permissions
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.data.Drug
import com.ralbetix.health.data.DrugRepository
import com.ralbetix.health.data.Encounter
import com.ralbetix.health.data.EncounterRepository
import com.ralbetix.health.data.EncounterVitals
import com.ralbetix.health.data.Icd10Repository
import com.ralbetix.health.data.Patient
import com.ralbetix.health.data.PatientMedicationRepository
import com.ralbetix.health.data.PrescriptionDraft
import com.ralbetix.health.data.PrescriptionLine
import com.ralbetix.health.data.QueueRepository
import com.ralbetix.health.ui.screens.GlassCard
import com.ralbetix.health.ui.screens.Message
import com.ralbetix.health.ui.screens.ModuleScreen
import com.ralbetix.health.ui.screens.PatientPicker
import com.ralbetix.health.ui.screens.keyedItems
import com.ralbetix.health.ui.theme.Palette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The six vitals inputs in the order of [EncounterVitals]; temperature and weight take decimals. */
private val vitalLabels = listOf("Temperature °C", "Pulse", "BP systolic", "BP diastolic", "SpO2 %", "Weight kg")

/** Consultations: start an encounter from today's queue or for a found patient, document it, finalize it. */
@Composable
fun ConsultationModule() {
    // null shows the start view. A string is the id of the encounter being documented.
    var encounterId by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    ModuleScreen("Consultations") {
        val id = encounterId
        if (id == null) {
            Message(message)
            StartView { encounterId = it; message = null }
        } else {
            // The finalize message shows once StartView is back, and it is cleared when another
            // encounter starts.
            EncounterView(id) { encounterId = null; message = "Consultation finalized." }
        }
    }
}

/** Today's waiting and called queue entries and the patient picker, each starting an encounter. */
@Composable
private fun StartView(onStarted: (String) -> Unit) {
    // !! assumes a signed-in user. App composes the module shell only when Session.user is set.
    val actorId = Session.user!!.id
    // Keeps entries that are waiting or in consultation. StartView leaves composition while an
    // encounter is open, so the queue is read again each time it returns.
    val queue = remember { QueueRepository.listToday().filter { it.status == "waiting" || it.status == "in_consultation" } }
    var patient by remember { mutableStateOf<Patient?>(null) }
    GlassCard(Modifier.fillMaxWidth()) {
        Title("Today's queue")
        if (queue.isEmpty()) Text("Nobody is waiting.", color = Palette.inkSoft)
        KeyedList(queue, { it.id }) { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("#${entry.queueNumber}  ${entry.patientName}  ·  ${entry.priority}  ·  ${entry.status}", Modifier.weight(1f))
                // A waiting entry is called first, and one already in consultation is not called
                // again. The queue entry id goes to start, so Finalize can later complete that
                // entry.
                Button(onClick = {
                    if (entry.status == "waiting") QueueRepository.call(actorId, entry.id)
                    onStarted(EncounterRepository.start(actorId, entry.patientId, entry.id))
                }) { Text("Start") }
            }
        }
    }
    GlassCard(Modifier.fillMaxWidth()) {
        Title("Any patient")
        PatientPicker(patient, { patient = it })
        // The button is enabled only once a patient is picked, which the !! depends on. The
        // encounter gets a null queue entry, so Finalize completes no queue entry for it.
        Button(
            onClick = { onStarted(EncounterRepository.start(actorId, patient!!.id, null)) },
            enabled = patient != null,
        ) { Text("Start consultation") }
    }
}

/** The open encounter: SOAP, vitals, diagnoses, prescription, known medications and Finalize. */
@Composable
private fun EncounterView(encounterId: String, onFinalized: () -> Unit) {
    val user = Session.user!!
    // Read once with !!, so the id must exist in the repository. SoapCard's save callback replaces
    // the encounter with a fresh read.
    var encounter by remember { mutableStateOf(EncounterRepository.get(encounterId)!!) }
    // startedAt is parsed as an ISO-8601 instant and shown in the system time zone as yyyy-MM-dd
    // HH:mm.
    val started = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())
        .format(Instant.parse(encounter.startedAt))
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("${encounter.patientName}  ·  started $started", style = MaterialTheme.typography.titleLarge)
        // After a draft save, SoapCard receives the newly read Encounter, and its remembered
        // fields are keyed on that value.
        SoapCard(encounter) { encounter = EncounterRepository.get(encounterId)!! }
        VitalsCard(user.id, encounterId)
        DiagnosesCard(encounterId)
        // The prescription card appears only with the prescriptions-write permission. The other
        // cards show for every user who reaches this view.
        if (user.can(Permissions.PRESCRIPTIONS_WRITE)) PrescriptionCard(user.id, encounter)
        GlassCard(Modifier.fillMaxWidth()) {
            Title("Known medications")
            // Medications are read once, when the card first composes.
            val medications = remember { PatientMedicationRepository.listForPatient(encounter.patientId) }
            if (medications.isEmpty()) Text("None recorded.", color = Palette.inkSoft)
            // Notes appear in parentheses only when present. recordedAt is cut to its first ten
            // characters.
            KeyedList(medications, { it.id }) { m ->
                Text("${m.drugName}${m.notes?.let { " ($it)" }.orEmpty()}  ·  ${m.source}, ${m.recordedAt.take(10)}")
            }
        }
        // Finalizes the encounter, then completes its queue entry when it came from the queue,
        // then returns to the start view. Values typed into a card but not saved through that card
        // are not written by this button.
        Button(onClick = {
            EncounterRepository.finalize(user.id, encounterId)
            encounter.queueEntryId?.let { QueueRepository.complete(user.id, it) }
            onFinalized()
        }) { Text("Finalize") }
    }
}

/** The four SOAP fields, loaded from [encounter]; Save draft stores them and [onSaved] reloads. */
@Composable
private fun SoapCard(encounter: Encounter, onSaved: () -> Unit) {
    // Keyed on encounter, so a different Encounter value rebuilds the four editable copies.
    // Indices 0 to 3 hold subjective, objective, assessment and plan, matching the labels below
    // and the order of saveDraft's arguments.
    val fields = remember(encounter) {
        mutableStateListOf(encounter.subjective, encounter.objective, encounter.assessment, encounter.plan)
    }
    var message by remember { mutableStateOf<String?>(null) }
    GlassCard(Modifier.fillMaxWidth()) {
        Title("SOAP notes")
        listOf("Subjective", "Objective", "Assessment", "Plan").forEachIndexed { i, label ->
            OutlinedTextField(fields[i], { fields[i] = it }, label = { Text(label) }, minLines = 2, modifier = Modifier.fillMaxWidth())
        }
        Message(message)
        // Saves all four fields as they stand, then onSaved makes the parent reload the encounter.
        Button(onClick = {
            EncounterRepository.saveDraft(encounter.id, fields[0], fields[1], fields[2], fields[3])
            message = "Draft saved."
            onSaved()
        }) { Text("Save draft") }
    }
}

/** The vitals inputs (blank is null, a non-number is refused) and the latest saved vitals. */
@Composable
private fun VitalsCard(actorId: String, encounterId: String) {
    // One text per vitalLabels entry, in the same index order.
    val inputs = remember { mutableStateListOf("", "", "", "", "", "") }
    // When latestVitals gives null, no Latest line is shown.
    var latest by remember { mutableStateOf(EncounterRepository.latestVitals(encounterId)) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf(false) }
    GlassCard(Modifier.fillMaxWidth()) {
        Title("Vitals")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            vitalLabels.forEachIndexed { i, label ->
                OutlinedTextField(inputs[i], { inputs[i] = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.weight(1f))
            }
        }
        Message(message, error)
        // read parses indices 0 and 5 (temperature and weight) as Double and the others as Int,
        // and a blank input gives null. The first non-blank input that fails to parse names the
        // error, and nothing is saved. For example, a pulse of 72.5 fails toIntOrNull and shows
        // "Pulse must be a number.".
        Button(onClick = {
            fun read(i: Int): Number? = inputs[i].trim().let { if (i == 0 || i == 5) it.toDoubleOrNull() else it.toIntOrNull() }
            val bad = vitalLabels.indices.firstOrNull { inputs[it].isNotBlank() && read(it) == null }
            error = bad != null
            message = if (bad != null) {
                "${vitalLabels[bad]} must be a number."
            } else {
                // read returns Number?, so each value is converted back to its field's type, and
                // blank inputs become null fields. The inputs stay as typed after saving.
                val vitals = EncounterVitals(read(0)?.toDouble(), read(1)?.toInt(), read(2)?.toInt(), read(3)?.toInt(), read(4)?.toInt(), read(5)?.toDouble())
                EncounterRepository.saveVitals(actorId, encounterId, vitals)
                latest = EncounterRepository.latestVitals(encounterId)
                "Vitals saved."
            }
        }) { Text("Save vitals") }
        latest?.let { v ->
            val values = listOf(v.tempC, v.pulseBpm, v.bpSystolic, v.bpDiastolic, v.spo2Pct, v.weightKg)
            // Pairs each label with its value in the same order. A null value prints as a dash,
            // for example "Pulse —".
            Text("Latest: " + vitalLabels.zip(values).joinToString("  ·  ") { (label, value) -> "$label ${value ?: "—"}" })
        }
    }
}

/** ICD-10 search whose results add a diagnosis, and the encounter's diagnoses with Remove. */
@Composable
private fun DiagnosesCard(encounterId: String) {
    var query by remember { mutableStateOf("") }
    var diagnoses by remember { mutableStateOf(EncounterRepository.listDiagnoses(encounterId)) }
    GlassCard(Modifier.fillMaxWidth()) {
        Title("Diagnoses")
        OutlinedTextField(query, { query = it }, label = { Text("Search ICD-10") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Search results are remembered per query text, so the repository is searched only when
        // the query changes. Picking a result adds the diagnosis, reloads the list and clears the
        // query.
        KeyedList(remember(query) { Icd10Repository.search(query) }, { it.code }) { entry ->
            Choice("${entry.code}  ${entry.description}") {
                EncounterRepository.addDiagnosis(encounterId, entry.code, entry.description)
                diagnoses = EncounterRepository.listDiagnoses(encounterId)
                query = ""
            }
        }
        // Remove deletes by diagnosis id alone and then reloads this encounter's list.
        KeyedList(diagnoses, { it.id }) { d ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${d.code}  ${d.description}", Modifier.weight(1f))
                TextButton(onClick = {
                    EncounterRepository.removeDiagnosis(d.id)
                    diagnoses = EncounterRepository.listDiagnoses(encounterId)
                }) { Text("Remove") }
            }
        }
    }
}

/** Drug search and dosing build lines of a new prescription; Save prescription stores them. */
@Composable
private fun PrescriptionCard(actorId: String, encounter: Encounter) {
    var query by remember { mutableStateOf("") }
    var drug by remember { mutableStateOf<Drug?>(null) }
    val dosing = remember { mutableStateListOf("", "", "", "") }
    // Each pending line pairs its display form with the draft that savePrescription receives.
    // Pending lines exist only in this card until they are saved.
    val lines = remember { mutableStateListOf<Pair<PrescriptionLine, PrescriptionDraft>>() }
    // The lines already stored for this encounter, read on entry and again after each save.
    var saved by remember { mutableStateOf(EncounterRepository.listPrescriptionLines(encounter.id)) }
    var message by remember { mutableStateOf<String?>(null) }
    GlassCard(Modifier.fillMaxWidth()) {
        Title("Prescription")
        OutlinedTextField(
            query, { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            label = { Text(drug?.let { "Drug: ${it.name}" } ?: "Find drug") },
        )
        // Drug results show only for a non-blank query. Picking one sets drug and clears the
        // query, so the field's label then names the chosen drug.
        if (query.isNotBlank()) {
            KeyedList(remember(query) { DrugRepository.search(query) }, { it.id }) { d ->
                Choice(listOfNotNull(d.name, d.strength, d.form).joinToString("  ")) { drug = d; query = "" }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Dose", "Frequency", "Duration days", "Quantity").forEachIndexed { i, label ->
                OutlinedTextField(dosing[i], { dosing[i] = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.weight(1f))
            }
        }
        Message(message, error = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A drug and a whole-number quantity are required. Duration may be blank, which gives
            // null days, but must otherwise be a whole number. For example, quantity 10 with a
            // blank duration passes, and a duration of 7.5 fails. Dose and frequency are free text
            // and may be empty.
            OutlinedButton(onClick = {
                val chosen = drug
                val days = dosing[2].trim().toIntOrNull()
                val quantity = dosing[3].trim().toIntOrNull()
                if (chosen == null || quantity == null || (dosing[2].isNotBlank() && days == null)) {
                    message = "Choose a drug, and give the quantity and any duration as whole numbers."
                } else {
                    // Both texts are trimmed. The display line leaves out the duration that the
                    // draft carries.
                    val (dose, frequency) = dosing[0].trim() to dosing[1].trim()
                    lines += PrescriptionLine(chosen.name, dose, frequency, quantity) to
                        PrescriptionDraft(chosen.id, dose, frequency, days, quantity)
                    // After a line is added, the chosen drug and all four dosing fields reset for
                    // the next line.
                    drug = null
                    dosing.indices.forEach { dosing[it] = "" }
                    message = null
                }
            }) { Text("Add line") }
            // Enabled only while lines are pending. All pending drafts are saved in one call, then
            // the pending list clears and the saved list is read again.
            Button(onClick = {
                EncounterRepository.savePrescription(actorId, encounter.id, encounter.patientId, lines.map { it.second })
                lines.clear()
                saved = EncounterRepository.listPrescriptionLines(encounter.id)
            }, enabled = lines.isNotEmpty()) { Text("Save prescription") }
        }
        PrescriptionLines(lines.map { it.first })
        if (saved.isNotEmpty()) Text("Saved", style = MaterialTheme.typography.labelLarge)
        PrescriptionLines(saved)
    }
}

/** Prescription lines, one a row. */
@Composable
private fun PrescriptionLines(lines: List<PrescriptionLine>) {
    // Keyed by position, because two lines may match in every field.
    KeyedList(lines.withIndex().toList(), { it.index }) { (_, line) ->
        Text("${line.drugName}  ·  ${line.dose}  ·  ${line.frequency}  ·  quantity ${line.quantity}")
    }
}

/** A lazy list keyed through keyedItems, capped in height so it can sit in the scrolling column. */
@Composable
private fun <T : Any> KeyedList(list: List<T>, key: (T) -> Any, row: @Composable (T) -> Unit) {
    // The height cap gives the LazyColumn a bounded height. Without it, the LazyColumn cannot
    // measure inside EncounterView's verticalScroll column, which gives it unbounded height.
    LazyColumn(Modifier.heightIn(max = 220.dp)) { keyedItems(list, key) { row(it) } }
}

/** A clickable search result. */
@Composable
private fun Choice(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the click target as well.
    Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp))
}

/** A card heading. */
@Composable
private fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}
