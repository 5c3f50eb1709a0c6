/*
 * The Administration screen has four tabs, and the selected tab index picks Staff, Branding,
 * Backup or the branch import. Branding copies the current Branding values into local fields.
 * Saving writes the name and contact details together, while the logo is set or cleared
 * separately. The Backup tab runs a backup on demand and lists the backup files with their sizes.
 */
package com.ralbetix.health.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralbetix.health.core.backup.Backup
import com.ralbetix.health.core.branding.Branding
import com.ralbetix.health.ui.screens.BranchImportScreen
import com.ralbetix.health.ui.screens.FileField
import com.ralbetix.health.ui.screens.FileImage
import com.ralbetix.health.ui.screens.GlassCard
import com.ralbetix.health.ui.screens.Message
import com.ralbetix.health.ui.screens.ModuleScreen
import com.ralbetix.health.ui.screens.StaffScreen
import com.ralbetix.health.ui.screens.keyedItems
import com.ralbetix.health.ui.theme.glass

/**
 * Tab titles in the order the when below maps indices: 0 Staff, 1 Branding, 2 Backup, and any
 * other index Branch import.
 */
private val SECTIONS = listOf("Staff", "Branding", "Backup", "Branch import")

/** Administration: staff accounts, branding, backups and the branch data import, one tab each. */
@Composable
fun AdminModule() {
    // Index into SECTIONS. It starts on Staff.
    var section by remember { mutableIntStateOf(0) }
    ModuleScreen("Administration") {
        TabRow(section, containerColor = Color.Transparent) {
            SECTIONS.forEachIndexed { i, title -> Tab(section == i, { section = i }, text = { Text(title) }) }
        }
        // else catches index 3, so adding a tab needs a new branch here as well as a new title in
        // SECTIONS.
        when (section) {
            0 -> StaffScreen()
            1 -> BrandingSection()
            2 -> BackupSection()
            else -> BranchImportScreen()
        }
    }
}

@Composable
private fun BrandingSection() {
    // The fields are filled from Branding when the section is first composed, and a null value
    // shows as empty text. Changing tabs removes this section from composition, so coming back
    // reloads from Branding and unsaved edits are lost.
    var name by remember { mutableStateOf(Branding.facilityName.orEmpty()) }
    var address by remember { mutableStateOf(Branding.address.orEmpty()) }
    var phone by remember { mutableStateOf(Branding.phone.orEmpty()) }
    var email by remember { mutableStateOf(Branding.email.orEmpty()) }
    var logo by remember { mutableStateOf(Branding.logoPath.orEmpty()) }
    var message by remember { mutableStateOf<String?>(null) }
    Column(Modifier.widthIn(max = 720.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GlassCard(Modifier.fillMaxWidth()) {
            OutlinedTextField(name, { name = it }, label = { Text("Facility name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(address, { address = it }, label = { Text("Address") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.weight(1f))
            }
            // Saves the facility name and the three contact fields in two calls. The logo field is
            // not saved here.
            Button(onClick = {
                Branding.updateFacilityName(name)
                Branding.updateContactDetails(address, phone, email)
                message = "Branding saved."
            }) { Text("Save branding") }
        }
        GlassCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The preview reads Branding.logoPath, so it shows the stored logo, not the path
                // typed in the field.
                Branding.logoPath?.let { FileImage(it, Modifier.size(56.dp)) }
                FileField("Logo PNG", logo, { logo = it }, modifier = Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Set logo stays disabled while the path is blank. Clear logo also empties the
                // field, so Set logo is disabled again.
                Button(enabled = logo.isNotBlank(), onClick = { Branding.updateLogo(logo); message = "Logo set." }) { Text("Set logo") }
                OutlinedButton(onClick = { Branding.clearLogo(); logo = ""; message = "Logo cleared." }) { Text("Clear logo") }
            }
        }
        Message(message)
    }
}

@Composable
private fun BackupSection() {
    // The file list is read on entry and refreshed only after Back up now.
    var backups by remember { mutableStateOf(Backup.list()) }
    var message by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // backupNow returns a Result. On success the message gives the backup's absolute path. On
        // failure it gives the exception's message, and failed colours the message as an error.
        // The list is read again in either case.
        Button(onClick = {
            val result = Backup.backupNow()
            failed = result.isFailure
            message = result.fold({ "Backed up to ${it.absolutePath}" }, { "Backup failed: ${it.message}" })
            backups = Backup.list()
        }) { Text("Back up now") }
        Message(message, failed)
        Text("Backups (${backups.size})", style = MaterialTheme.typography.titleSmall)
        LazyColumn(Modifier.fillMaxSize().glass(corner = 12, elevated = false).padding(12.dp)) {
            keyedItems(backups, { it.path }) { f ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(f.name, Modifier.weight(1f))
                    // Size in whole kilobytes by integer division. For example, 1500 bytes shows
                    // as 1 KB, and any file under 1024 bytes shows as 0 KB.
                    Text("${f.length() / 1024} KB")
                }
            }
        }
    }
}
