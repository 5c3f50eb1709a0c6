/*
 * Books, lists and updates appointments through AppointmentRepository, passing the acting user's
 * id to every write. Booking needs a chosen patient and a date-time typed in the strict schedule
 * format. On success the form clears and the list is reloaded. Rows still in the booked status
 * offer Cancel and Done, which set the status and reload the list.
 */
package com.ralbetix.health.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.ralbetix.health.data.AppointmentRepository
import com.ralbetix.health.data.Patient
import com.ralbetix.health.ui.screens.GlassCard
import com.ralbetix.health.ui.screens.Message
import com.ralbetix.health.ui.screens.ModuleScreen
import com.ralbetix.health.ui.screens.PatientPicker
import com.ralbetix.health.ui.screens.keyedItems
import com.ralbetix.health.ui.theme.glass
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/** The typed form of an appointment's date and time; listToday matches its date prefix. */
private val scheduleFormat = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withResolverStyle(ResolverStyle.STRICT)

/** Appointments: the list, booking one for a patient, and cancelling or completing a booking. */
@Composable
fun AppointmentsModule() {
    // Loaded once on entry. Every write below reloads the whole list instead of editing it in
    // place.
    var appointments by remember { mutableStateOf(AppointmentRepository.list()) }
    var patient by remember { mutableStateOf<Patient?>(null) }
    var scheduledAt by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // The text of the last booking attempt's outcome and whether it is an error.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Without a signed-in user, the module returns early and renders nothing.
    val actorId = Session.user?.id ?: return
    // The input is trimmed, parsed and formatted back, so the stored text is always in canonical
    // form. ResolverStyle.STRICT with uuuu makes a nonexistent day such as the 30th of February
    // fail instead of being adjusted. A one-digit hour such as 9:30 also fails, because HH needs
    // two digits. runCatching turns any parse failure into null.
    val book = {
        val chosen = patient
        val at = runCatching { LocalDateTime.parse(scheduledAt.trim(), scheduleFormat).format(scheduleFormat) }.getOrNull()
        message = when {
            // The patient check comes first, so with neither a patient nor a valid time only the
            // patient message shows.
            chosen == null -> "Choose a patient first." to true
            at == null -> "Type the date and time as yyyy-MM-dd HH:mm, e.g. 2026-03-14 09:30." to true
            else -> {
                // The reason is passed as typed, so an empty reason reaches create as an empty
                // string.
                AppointmentRepository.create(actorId, chosen.id, at, reason)
                appointments = AppointmentRepository.list()
                patient = null
                scheduledAt = ""
                reason = ""
                "Booked ${chosen.fullName} for $at." to false
            }
        }
    }
    ModuleScreen("Appointments") {
        GlassCard(Modifier.fillMaxWidth()) {
            Text("Book an appointment", style = MaterialTheme.typography.titleMedium)
            PatientPicker(patient, { patient = it })
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    scheduledAt, { scheduledAt = it }, singleLine = true, modifier = Modifier.weight(1f),
                    label = { Text("Date and time (yyyy-MM-dd HH:mm)") },
                )
                OutlinedTextField(reason, { reason = it }, label = { Text("Reason (optional)") }, singleLine = true, modifier = Modifier.weight(1f))
                Button(onClick = book) { Text("Book") }
            }
            Message(message?.first, message?.second == true)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            keyedItems(appointments, { it.id }) { a ->
                Row(
                    Modifier.fillMaxWidth().glass(corner = 12, elevated = false).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The stored schedule text is shown as-is in a fixed-width column.
                    Text(a.scheduledAt, Modifier.width(160.dp))
                    Text(a.patientName, Modifier.weight(1f))
                    Text(a.reason.orEmpty(), Modifier.weight(1f))
                    Text(a.status, Modifier.width(90.dp))
                    Row(Modifier.width(200.dp), horizontalArrangement = Arrangement.End) {
                        // Only booked rows get buttons. Other rows keep the empty fixed-width
                        // slot, so the columns still line up.
                        if (a.status == "booked") {
                            // Each pair is a button label and the status string that setStatus
                            // writes.
                            listOf("Cancel" to "cancelled", "Done" to "completed").forEach { (label, status) ->
                                OutlinedButton(onClick = {
                                    AppointmentRepository.setStatus(actorId, a.id, status)
                                    appointments = AppointmentRepository.list()
                                }) { Text(label) }
                            }
                        }
                    }
                }
            }
        }
    }
}
