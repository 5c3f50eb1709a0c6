/*
 * Shows this install's plan, its credit and limit balances, and whether each add-on is active, all
 * read from Entitlements. It also redeems a licence key. Redeem disables its button, calls
 * Entitlements.redeem on the IO dispatcher, and stores the outcome as a message with an error
 * flag. The add-on list covers every AddOn entry, keyed by its id.
 */
package com.ralbetix.health.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralbetix.health.core.entitlements.AddOn
import com.ralbetix.health.core.entitlements.Entitlements
import com.ralbetix.health.ui.screens.GlassCard
import com.ralbetix.health.ui.screens.Message
import com.ralbetix.health.ui.screens.ModuleScreen
import com.ralbetix.health.ui.screens.keyedItems
import com.ralbetix.health.ui.theme.Palette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The add-ons and whether this install has each, the plan and balances, and redeeming a licence key. */
@Composable
fun AddonsModule() {
    var key by remember { mutableStateOf("") }
    // The message text and whether it is an error. It stays null until the first redeem, so no
    // message shows before then.
    var result by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var redeeming by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ModuleScreen("Add-ons") {
        GlassCard(Modifier.fillMaxWidth()) {
            // isPro takes precedence over plan. With no Pro plan and a null plan, the label reads
            // none.
            Text("Plan: ${if (Entitlements.isPro) "Pro" else Entitlements.plan ?: "none"}", style = MaterialTheme.typography.titleMedium)
            Text(
                "SMS credits ${Entitlements.smsCredits} · AI credits ${Entitlements.aiCredits} · " +
                    "Telemedicine minutes ${Entitlements.telemedicineMinutes} · Branches ${Entitlements.maxBranches} · " +
                    "Storage ${Entitlements.storageGb} GB · Last checked ${Entitlements.lastCheckedAt ?: "never"}",
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(key, { key = it }, label = { Text("Licence key") }, singleLine = true, modifier = Modifier.weight(1f))
                Button(enabled = !redeeming, onClick = {
                    redeeming = true
                    scope.launch {
                        // redeem returns an error message, or null on success. A null result
                        // becomes the pair ("Licence key redeemed.", false). A returned message
                        // becomes that message paired with true.
                        val error = withContext(Dispatchers.IO) { Entitlements.redeem(key) }
                        result = (error ?: "Licence key redeemed.") to (error != null)
                        redeeming = false
                    }
                }) { Text("Redeem") }
            }
            // The pair is destructured into the text and the error flag that Message colours by.
            result?.let { (text, error) -> Message(text, error) }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each row reads Entitlements.has when it composes, and the status colour follows it:
            // teal when active, the soft ink colour when not.
            keyedItems(AddOn.entries, { it.id }) { addOn ->
                GlassCard(Modifier.fillMaxWidth()) {
                    Text(addOn.title, style = MaterialTheme.typography.titleMedium)
                    Text(addOn.blurb, style = MaterialTheme.typography.bodySmall)
                    val has = Entitlements.has(addOn)
                    Text(if (has) "Active" else "Not active", color = if (has) Palette.vitalTeal else Palette.inkSoft)
                }
            }
        }
    }
}
