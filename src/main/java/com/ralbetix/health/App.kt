/*
 * Chooses what the window shows from the session. With no signed-in user it shows a sign-in form.
 * Otherwise it shows a shell whose drawer lists the modules that user may see, and whose right
 * pane renders the selected one. Signing in through AuthService starts the Session and Sign out
 * ends it, and App switches on Session.user. A support dialog, decided by SupportPrompt when App
 * is first composed, can sit on top of either screen.
 */
package com.ralbetix.health

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralbetix.health.core.auth.AuthService
import com.ralbetix.health.core.auth.CurrentUser
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.core.branding.Branding
import com.ralbetix.health.core.support.SupportPrompt
import com.ralbetix.health.modules.ModuleRegistry
import com.ralbetix.health.ui.screens.Message
import com.ralbetix.health.ui.theme.Palette
import com.ralbetix.health.ui.theme.glass

/** The app inside the window: sign-in, or the module shell of the signed-in user. */
@Composable
fun App() {
    // The startup check runs only when this state is first remembered, so the answer holds across
    // recompositions. Close hides the dialog for now, while Don't show again also calls
    // SupportPrompt.dismissForever.
    var showSupport by remember { mutableStateOf(SupportPrompt.evaluateOnStartup()) }
    val user = Session.user
    // key(user.id) discards everything remembered inside the shell when a different user signs in,
    // so the selected module and its screens start fresh for that user.
    if (user == null) SignInScreen() else key(user.id) { SignedInShell(user) }
    if (showSupport) {
        AlertDialog(
            onDismissRequest = { showSupport = false },
            title = { Text("Enjoying Astrid Health?") },
            text = { Text("Astrid Health is built for clinics like yours. If it helps your team, please tell a colleague or send us your feedback.") },
            confirmButton = { TextButton(onClick = { showSupport = false }) { Text("Close") } },
            dismissButton = {
                TextButton(onClick = { SupportPrompt.dismissForever(); showSupport = false }) { Text("Don't show again") }
            },
        )
    }
}

@Composable
private fun SignInScreen() {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Sets error to a message on failure and to null on success. A blank username or an empty
    // password is refused before AuthService is called. The password is not trimmed, so a password
    // of spaces is still sent. When login returns a user, Session.start runs and the let yields
    // null, so no error is shown. A null login result falls through the elvis to the failure text.
    val signIn = {
        error = when {
            username.isBlank() || password.isEmpty() -> "Enter your username and password."
            else -> AuthService.login(username, password)?.let { Session.start(it); null }
                ?: "Wrong username or password, or the account is inactive."
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(360.dp).glass().padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(Branding.displayName, style = MaterialTheme.typography.headlineMedium)
            Text("Sign in to continue", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(username, { username = it }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                password, { password = it }, label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { signIn() }),
            )
            Message(error, error = true)
            Button(onClick = signIn, modifier = Modifier.fillMaxWidth()) { Text("Sign in") }
        }
    }
}

@Composable
private fun SignedInShell(user: CurrentUser) {
    // modules.first() throws when the list is empty, so visibleTo must return at least one module
    // for any user who can sign in.
    val modules = ModuleRegistry.visibleTo(user)
    var selectedId by remember { mutableStateOf(modules.first().id) }
    // If the remembered id is not among the visible modules, the first module is used instead of
    // failing.
    val selected = modules.firstOrNull { it.id == selectedId } ?: modules.first()
    Row(Modifier.fillMaxSize()) {
        Column(
            Modifier.width(250.dp).fillMaxHeight().padding(12.dp).glass().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The module list takes the leftover height and scrolls, which keeps the user's name,
            // role and Sign out at the bottom of the drawer.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                modules.forEach { m ->
                    NavigationDrawerItem(
                        label = { Text(m.title, maxLines = 1, style = MaterialTheme.typography.bodyMedium) },
                        modifier = Modifier.height(44.dp),
                        icon = { Icon(m.icon, null) },
                        selected = m.id == selected.id,
                        onClick = { selectedId = m.id },
                    )
                }
            }
            Text(user.fullName, style = MaterialTheme.typography.titleMedium)
            Text(user.roleName, style = MaterialTheme.typography.bodySmall)
            // Ending the session leaves Session.user without a user, and App then shows the
            // sign-in form.
            OutlinedButton(onClick = { Session.end() }, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // Remembered with selected.id as its key, so the default-password check runs again
            // each time the user switches modules. A password changed in Administration clears the
            // warning on the next switch.
            val defaultPassword = remember(selected.id) { AuthService.isDefaultAdminPasswordStillActive() }
            if (defaultPassword) {
                Text(
                    "The admin password is still the default (admin123). Change it in Administration.",
                    color = Palette.coral,
                    modifier = Modifier.fillMaxWidth().padding(12.dp).glass(corner = 12, elevated = false).padding(12.dp),
                )
            }
            // key(selected.id) gives each module its own composition, so state a module remembers
            // is dropped when another module is selected, not carried over.
            key(selected.id) { selected.content() }
        }
    }
}
