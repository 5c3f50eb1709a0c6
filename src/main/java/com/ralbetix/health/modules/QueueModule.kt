/*
 * Shows today's queue and lets staff check a patient in, then move each entry on through its
 * statuses. QueueModule holds the list, the chosen patient, the priority and a status message as
 * remembered state. Every action writes through QueueRepository with the signed-in user's id, then
 * calls the shared reload, which re-reads today's list so the rows redraw. QueueRow draws one
 * entry, offers only the buttons its status allows, and calls back into that same reload.
 */
package com.ralbetix.health.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.core.notify.Notifier
import com.ralbetix.health.data.Patient
import com.ralbetix.health.data.QueueEntry
import com.ralbetix.health.data.QueueRepository
import com.ralbetix.health.ui.screens.Avatar
import com.ralbetix.health.ui.screens.GlassCard
import com.ralbetix.health.ui.screens.Message
import com.ralbetix.health.ui.screens.ModuleScreen
import com.ralbetix.health.ui.screens.PatientPicker
import com.ralbetix.health.ui.screens.keyedItems
import com.ralbetix.health.ui.theme.glass
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Check-in times (stored with their offset) shown as local hours and minutes. */
private val checkInTimeFormat = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

/** Today's queue by number: check a patient in with a priority, call, complete or mark as left. */
@Composable
fun QueueModule() {
    // Read once when the screen first composes. After that it changes only through reload, so the
    // list refreshes only after an action on this screen.
    var entries by remember { mutableStateOf(QueueRepository.listToday()) }
    var patient by remember { mutableStateOf<Patient?>(null) }
    // Passed to checkIn as the lowercase string. It stays on the last chip chosen after a
    // check-in, because only the patient is cleared.
    var priority by remember { mutableStateOf("normal") }
    // Holds the text and an error flag, where true means error; null shows nothing.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // With no signed-in user the screen draws nothing. The id is the actor for every queue action
    // below.
    val actorId = Session.user?.id ?: return
    // Shared by the check-in button and every row, so any action re-reads today's whole list.
    val reload = { entries = QueueRepository.listToday() }
    ModuleScreen("Queue") {
        GlassCard(Modifier.fillMaxWidth()) {
            Text("Check a patient in", style = MaterialTheme.typography.titleMedium)
            PatientPicker(patient, { patient = it })
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chip labels capitalise the value, so "urgent" shows as "Urgent" while the
                // lowercase string is what checkIn receives.
                listOf("normal", "urgent").forEach { p ->
                    FilterChip(priority == p, { priority = p }, label = { Text(p.replaceFirstChar { it.uppercase() }) })
                }
                // Without a chosen patient nothing is written, and an error message is shown
                // instead.
                Button(onClick = {
                    val chosen = patient
                    message = if (chosen == null) "Choose a patient first." to true else {
                        QueueRepository.checkIn(actorId, chosen.id, priority)
                        // Must run before the message is built, so that entries already holds the
                        // reloaded list when the number is read from its last entry.
                        reload()
                        // Clearing the patient means a second click is refused until a patient is
                        // chosen again.
                        patient = null
                        "Checked in ${chosen.fullName} as number ${entries.last().queueNumber}." to false
                    }
                }) { Text("Check in") }
            }
            // message?.second == true turns a missing message into false; Message draws nothing
            // when the text is null.
            Message(message?.first, message?.second == true)
        }
        // weight works here because ModuleScreen's content runs in a ColumnScope; the list takes
        // the height left under the card.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by entry id, so rows keep their identity when reload swaps in a new list.
            keyedItems(entries, { it.id }) { e -> QueueRow(e, actorId, reload) }
        }
    }
}

/** One queue entry with the buttons its status allows. */
@Composable
private fun QueueRow(e: QueueEntry, actorId: String, reload: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().glass(corner = 12, elevated = false).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Fixed widths keep number, priority, status and time lined up across rows; only the name
        // stretches.
        Text("#${e.queueNumber}", style = MaterialTheme.typography.titleMedium, modifier = Modifier.width(48.dp))
        Avatar(e.patientPhotoPath, e.patientGender)
        Text(e.patientName, Modifier.weight(1f))
        Text(e.priority, Modifier.width(70.dp))
        Text(e.status, Modifier.width(140.dp))
        // checkedInAt is parsed as an ISO-8601 instant and printed in the system zone. For
        // example, an instant at 07:05 UTC shows as 10:05 on a machine three hours ahead. A string
        // that Instant.parse rejects throws while the row is drawn.
        Text(checkInTimeFormat.format(Instant.parse(e.checkedInAt)), Modifier.width(50.dp))
        Row(Modifier.width(200.dp), horizontalArrangement = Arrangement.End) {
            // Only "waiting" and "in_consultation" get buttons; any other status leaves this area
            // empty.
            when (e.status) {
                "waiting" -> {
                    // Calls, reloads, then notifies. The text uses the number and name captured in
                    // e, which are still held after reload replaces the list.
                    OutlinedButton(onClick = {
                        QueueRepository.call(actorId, e.id)
                        reload()
                        Notifier.notify("Queue", "Number ${e.queueNumber}, ${e.patientName}, is called.")
                    }) { Text("Call") }
                    // Marking an entry as left is offered only while it is waiting.
                    OutlinedButton(onClick = { QueueRepository.markLeft(actorId, e.id); reload() }) { Text("Left") }
                }
                "in_consultation" -> OutlinedButton(onClick = { QueueRepository.complete(actorId, e.id); reload() }) { Text("Complete") }
            }
        }
    }
}
