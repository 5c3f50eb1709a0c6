/*
 * Manages staff accounts: a clickable list of users on the left and, on the right, either a form
 * to add a user or a form to edit the selected one. StaffScreen owns the user list and the
 * selected id, and gives both cards the same callback, which re-reads the list from UserRepository
 * after a successful change. Writes pass the signed-in user's id as the actor. create,
 * updateUsername and resetPassword return null or a refusal text, which the card's message line
 * shows. EditUserCard is keyed by user id, so its fields start again from the stored values
 * whenever another user is chosen.
 */
package com.ralbetix.health.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.data.StaffUser
import com.ralbetix.health.data.UserRepository
import com.ralbetix.health.ui.theme.Palette
import com.ralbetix.health.ui.theme.glass

/** Staff accounts: the list of users, adding one, and editing the one selected. */
@Composable
fun StaffScreen() {
    // Loaded on first composition and re-read only through changed.
    var users by remember { mutableStateOf(UserRepository.list()) }
    // Null means the add form is shown.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Looked up in the current list on every composition, so after a reload the edit card gets the
    // fresh object. If the id is no longer listed, selected turns null and the add form returns.
    val selected = users.firstOrNull { it.id == selectedId }
    // Given to both cards as their success callback.
    val changed = { users = UserRepository.list() }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Weights of 1 and 1.3 split the width between this list and the form column.
        LazyColumn(Modifier.weight(1f).fillMaxHeight().glass(corner = 12, elevated = false)) {
            keyedItems(users, { it.id }) { u ->
                Row(
                    Modifier.fillMaxWidth().clickable { selectedId = u.id }.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Avatar(u.photoPath, u.gender)
                    Column(Modifier.weight(1f)) {
                        // The selected user's name is tinted blue.
                        Text(u.fullName, style = MaterialTheme.typography.titleSmall, color = if (u.id == selectedId) Palette.astridBlue else Palette.inkStrong)
                        // A user without a phone shows "no phone".
                        Text("@${u.username} · ${u.roleName} · ${u.phone ?: "no phone"}", style = MaterialTheme.typography.bodySmall)
                    }
                    Text(if (u.isActive) "Active" else "Inactive", color = if (u.isActive) Palette.vitalTeal else Palette.coral)
                }
            }
        }
        // This column scrolls on its own, because the edit card can be taller than the window.
        Column(Modifier.weight(1.3f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            if (selected == null) {
                AddUserCard(changed)
            } else {
                // Clearing the selection brings the add form back.
                OutlinedButton(onClick = { selectedId = null }) { Text("New user") }
                // key makes Compose treat each user id as a new EditUserCard, so its remembered
                // fields are rebuilt from that user. Without it, switching users would keep the
                // previous user's typed values.
                key(selected.id) { EditUserCard(selected, changed) }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddUserCard(onAdded: () -> Unit) {
    // Roles are read once each time the card enters the composition.
    val roles = remember { UserRepository.listRoles() }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var fullName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Empty until a role chip is clicked, so at first no chip is selected.
    var roleId by remember { mutableStateOf("") }
    // Defaults to "F", so GenderChoice starts with Female selected.
    var gender by remember { mutableStateOf("F") }
    // The last outcome; error decides its colour.
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf(false) }
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Add a user", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(username, { username = it }, label = { Text("Username") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(
                password, { password = it }, label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(fullName, { fullName = it }, label = { Text("Full name") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, singleLine = true, modifier = Modifier.weight(1f))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
            roles.forEach { r -> FilterChip(r.id == roleId, { roleId = r.id }, { Text(r.name) }) }
        }
        GenderChoice(gender) { gender = it }
        // Sends the fields as typed, with the signed-in user as actor, and a non-null return is
        // the refusal text to show. On success the confirmation uses the trimmed name and
        // username. The text fields are then cleared while role and sex stay chosen, and the
        // parent list is reloaded.
        Button(onClick = {
            val refusal = UserRepository.create(Session.user!!.id, username, password, fullName, roleId, gender, phone)
            error = refusal != null
            message = refusal ?: "Added ${fullName.trim()} (@${username.trim()})."
            if (refusal == null) {
                username = ""; password = ""; fullName = ""; phone = ""
                onAdded()
            }
        }) { Text("Add user") }
        Message(message, error)
    }
}

@Composable
private fun EditUserCard(user: StaffUser, onChanged: () -> Unit) {
    // Seeded from user only when this card first composes. A reload after a save passes a new user
    // object with the same id, so the edited values stay on screen.
    var fullName by remember { mutableStateOf(user.fullName) }
    var phone by remember { mutableStateOf(user.phone.orEmpty()) }
    var gender by remember { mutableStateOf(user.gender) }
    var photo by remember { mutableStateOf(user.photoPath.orEmpty()) }
    var active by remember { mutableStateOf(user.isActive) }
    var username by remember { mutableStateOf(user.username) }
    // Starts empty and is never filled from user.
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf(false) }
    // Shows the repository's refusal, or [done] on success; the own session follows any change.
    val report = { refusal: String?, done: String ->
        error = refusal != null
        message = refusal ?: done
        if (refusal == null) {
            // When the account being edited is the signed-in one, the session is refreshed so it
            // matches what was saved.
            if (user.id == Session.user?.id) Session.refresh()
            onChanged()
        }
    }
    // Read when the card composes and used as the actor for all three writes; this needs a
    // signed-in user.
    val actor = Session.user!!.id
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Edit ${user.fullName}", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(fullName, { fullName = it }, label = { Text("Full name") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, singleLine = true, modifier = Modifier.weight(1f))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GenderChoice(gender) { gender = it }
            Checkbox(active, { active = it })
            Text("Active")
        }
        FileField("Photo file", photo, { photo = it })
        // A blank photo path is sent as null; the other fields are sent as typed.
        Button(onClick = {
            UserRepository.updateDetails(actor, user.id, fullName, phone, gender, photo.ifBlank { null }, active)
            report(null, "Details saved.")
        }) { Text("Save details") }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(username, { username = it }, label = { Text("New username") }, singleLine = true, modifier = Modifier.weight(1f))
            // The repository may refuse the new name; the success text shows the name trimmed.
            OutlinedButton(onClick = {
                report(UserRepository.updateUsername(actor, user.id, username), "Username changed to ${username.trim()}.")
            }) { Text("Change username") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                password, { password = it }, label = { Text("New password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.weight(1f),
            )
            // The typed password is cleared after either outcome, so a refused reset has to be
            // typed again.
            OutlinedButton(onClick = {
                report(UserRepository.resetPassword(actor, user.id, password), "Password reset.")
                password = ""
            }) { Text("Reset password") }
        }
        Message(message, error)
    }
}
