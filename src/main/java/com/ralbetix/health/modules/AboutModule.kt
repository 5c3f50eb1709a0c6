/*
 * Shows the facility name and the app version, and lets the user check for updates. The button
 * disables itself while a check runs. The check runs UpdateChecker.check on the IO dispatcher in
 * the composition's coroutine scope and stores the outcome in result, which the when below
 * renders.
 */
package com.ralbetix.health.modules

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.ralbetix.health.core.branding.Branding
import com.ralbetix.health.core.updates.APP_VERSION
import com.ralbetix.health.core.updates.UpdateChecker
import com.ralbetix.health.core.updates.UpdateResult
import com.ralbetix.health.ui.screens.GlassCard
import com.ralbetix.health.ui.screens.Message
import com.ralbetix.health.ui.screens.ModuleScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The facility, the version, and a check for updates. */
@Composable
fun AboutModule() {
    // Starts as null, so nothing about updates shows before the first check.
    var result by remember { mutableStateOf<UpdateResult?>(null) }
    var checking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ModuleScreen("About") {
        GlassCard {
            Text(Branding.displayName, style = MaterialTheme.typography.titleLarge)
            Text("Version $APP_VERSION")
            Button(enabled = !checking, onClick = {
                checking = true
                scope.launch {
                    // The check runs off the UI thread. The remembered scope is cancelled, along
                    // with any running check, when this screen leaves composition.
                    result = withContext(Dispatchers.IO) { UpdateChecker.check() }
                    checking = false
                }
            }) { Text("Check for updates") }
            when (val r = result) {
                UpdateResult.UpToDate -> Message("You have the latest version.")
                is UpdateResult.Available -> {
                    Message("Version ${r.info.version} is available.")
                    // Notes and the download link are each shown only when they are not blank.
                    if (r.info.notes.isNotBlank()) Text(r.info.notes)
                    if (r.info.downloadUrl.isNotBlank()) Text("Download: ${r.info.downloadUrl}")
                }
                is UpdateResult.Error -> Message("Couldn't check for updates: ${r.message}", error = true)
                null -> {}
            }
        }
    }
}
