/*
 * Lists every bill and lets staff print one. Users holding billing.collect can also raise a new
 * bill for a patient and mark unpaid bills paid. The bill list and the print status live in
 * MutableState objects rather than delegated variables, so the top-level refreshBills and
 * printBill and the row click handlers can write them directly. Creating a bill writes through
 * InvoiceRepository, and then refreshBills re-reads the whole list. Print outcomes and form
 * outcomes have separate message lines.
 */
package com.ralbetix.health.ui.screens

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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralbetix.health.core.auth.Permissions
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.core.print.DocumentPrinter
import com.ralbetix.health.data.Bill
import com.ralbetix.health.data.InvoiceRepository
import com.ralbetix.health.data.Patient
import com.ralbetix.health.ui.theme.Palette
import com.ralbetix.health.ui.theme.glass

/** Reloads the bills into [billsState]. */
fun refreshBills(billsState: MutableState<List<Bill>>) {
    // Replaces the whole list with a fresh read; anything reading billsState.value redraws.
    billsState.value = InvoiceRepository.list()
}

/** Prints [bill] as a PDF; [printStatusState] then says where it was saved, or why it failed. */
fun printBill(printStatusState: MutableState<String?>, bill: Bill) {
    // Any exception from printInvoice becomes a message beginning "Couldn't". BillingScreen relies
    // on that prefix to colour the message as an error.
    printStatusState.value = runCatching { DocumentPrinter.printInvoice(bill) }
        .fold({ "Saved ${bill.number} to ${it.absolutePath}" }, { "Couldn't print ${bill.number}: ${it.message}" })
}

/**
 * The bills, each printable; with billing.collect also a new bill for a patient and marking an
 * unpaid bill paid.
 */
@Composable
fun BillingScreen() {
    // Nothing is drawn without a signed-in user; this check sits before any remembered state.
    val user = Session.user ?: return
    // Read on each composition. It decides both whether the new-bill form appears and whether each
    // row shows a Mark paid button.
    val canCollect = user.can(Permissions.BILLING_COLLECT)
    // Kept as a state object rather than a delegated var, because refreshBills and the row actions
    // take the object itself.
    val billsState = remember { mutableStateOf(InvoiceRepository.list()) }
    // Holds only the latest print outcome; null shows nothing.
    val printStatusState = remember { mutableStateOf<String?>(null) }
    var patient by remember { mutableStateOf<Patient?>(null) }
    var description by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Outcome of the new-bill form, with true meaning error.
    var formMessage by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    ModuleScreen("Billing") {
        // Without billing.collect the form is not drawn at all; the list and printing still
        // remain.
        if (canCollect) {
            GlassCard {
                Text("New bill", style = MaterialTheme.typography.titleMedium)
                PatientPicker(patient, { patient = it })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(description, { description = it }, label = { Text("Description") }, singleLine = true, modifier = Modifier.weight(2f))
                    OutlinedTextField(amount, { amount = it }, label = { Text("Amount (UGX)") }, singleLine = true, modifier = Modifier.weight(1f))
                    Button(onClick = {
                        val chosen = patient
                        val whole = amount.trim().toLongOrNull()?.takeIf { it >= 0 }
                        formMessage = if (chosen == null || description.isBlank() || whole == null) {
                            "Choose a patient, describe the bill and give a whole amount of UGX." to true
                        } else {
                            InvoiceRepository.create(user.id, chosen.id, description, whole)
                            // Re-read so the new bill appears; the form fields are then cleared
                            // for the next bill.
                            refreshBills(billsState)
                            patient = null
                            description = ""
                            amount = ""
                            "Bill created." to false
                        }
                    }) { Text("Create bill") }
                }
                formMessage?.let { Message(it.first, it.second) }
            }
        }
        // The error colour is chosen by the "Couldn't" prefix that printBill puts on failures. A
        // success message starts with "Saved", so it never matches.
        printStatusState.value?.let { Message(it, error = it.startsWith("Couldn't")) }
        // Takes the height left under the form and the messages.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            keyedItems(billsState.value, { it.id }) { bill ->
                Row(
                    Modifier.fillMaxWidth().glass(corner = 12, elevated = false).padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("${bill.number}  ·  ${DocumentPrinter.dateLabel(bill.createdAt)}", style = MaterialTheme.typography.titleSmall)
                        Text("${bill.patientName} (${bill.patientNumber}) · ${bill.description}", style = MaterialTheme.typography.bodySmall)
                    }
                    // amount goes straight to DocumentPrinter.formatUgx for display.
                    Text(DocumentPrinter.formatUgx(bill.amount))
                    // Any status other than "paid" shows in amber.
                    Text(bill.status, color = if (bill.status == "paid") Palette.vitalTeal else Palette.amber)
                    // Offered only to collectors, and only while the bill isn't paid.
                    if (canCollect && bill.status != "paid") {
                        TextButton(onClick = MarkBillPaidAction(user, bill, billsState)) { Text("Mark paid") }
                    }
                    // Any user who sees the list may print. The action is built with the shared
                    // print-status state that the message line above reads.
                    TextButton(onClick = PrintBillAction(bill, printStatusState)) { Text("Print") }
                }
            }
        }
    }
}
