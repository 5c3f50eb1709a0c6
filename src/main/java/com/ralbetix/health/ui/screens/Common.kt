/*
 * Shared pieces the module screens build on: page and card frames, status text, keyed lazy lists,
 * images read from files, and pickers for a sex, a file path and a patient. Screens place their
 * content inside ModuleScreen, whose ColumnScope lets a child use weight to fill the leftover
 * height. Lists across the screens, including the picker's search results, get their item keys
 * through keyedItems. The pickers keep only their own transient input and hand each choice back
 * through a callback, leaving the value with the caller.
 */
package com.ralbetix.health.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralbetix.health.data.Patient
import com.ralbetix.health.data.PatientRepository
import com.ralbetix.health.ui.theme.Palette
import com.ralbetix.health.ui.theme.glass
import java.io.File
import javax.swing.JFileChooser

/** A module page: its title, then its content on a scrolling-free column. */
@Composable
fun ModuleScreen(title: String, content: @Composable ColumnScope.() -> Unit = {}) {
    // The Column does not scroll, so content taller than the window is cut off unless a child
    // scrolls itself. Children use weight(1f) to take the leftover height.
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        content()
    }
}

/** A glass card with padding. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // glass is applied before padding, so the glass surface includes the 16 dp inner margin.
    Column(modifier.glass().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** A status or error line; nothing when [text] is null. */
@Composable
fun Message(text: String?, error: Boolean = false) {
    // Errors use coral; other text uses teal.
    if (text != null) Text(text, color = if (error) Palette.coral else Palette.vitalTeal, style = MaterialTheme.typography.bodyMedium)
}

/** Lazy-list items keyed through [ItemKeyAt], typed through [ItemContentTypeAt]. */
fun <T : Any> LazyListScope.keyedItems(list: List<T>, key: (T) -> Any, content: @Composable LazyItemScope.(T) -> Unit) {
    // Each element's key comes from the key lambda via ItemKeyAt, which is also given the whole
    // list. The cast back to T is unchecked because the lambda is typed on Any. Keys must be
    // unique within one list, because LazyColumn rejects duplicates. DefaultContentType gives
    // every item the content type null.
    @Suppress("UNCHECKED_CAST")
    items(list.size, key = ItemKeyAt({ key(it as T) }, list), contentType = ItemContentTypeAt(DefaultContentType, list)) { i ->
        content(list[i])
    }
}

/** An image read from a file, or nothing when it can't be read. */
@Composable
fun FileImage(path: String, modifier: Modifier = Modifier) {
    // Re-read only when path changes. A missing or undecodable file gives null through
    // runCatching, and use closes the stream either way.
    val bitmap = remember(path) { runCatching { File(path).inputStream().use { loadImageBitmap(it) } }.getOrNull() }
    if (bitmap != null) Image(bitmap, null, modifier, contentScale = ContentScale.Crop)
}

/** The photo when there is one, else a round avatar coloured and lettered by sex (M, F). */
@Composable
fun Avatar(photoPath: String?, sex: String, size: Dp = 36.dp) {
    // A path to anything that isn't a regular file counts as no photo.
    val photo = photoPath?.takeIf { File(it).isFile }
    if (photo != null) {
        FileImage(photo, Modifier.size(size).clip(CircleShape))
    } else {
        // "F" gets coral and any other value gets blue. The circle shows the value itself, or "?"
        // when it is blank, so "M" gives a blue M.
        Box(
            Modifier.size(size).clip(CircleShape).background(if (sex == "F") Palette.coral else Palette.astridBlue),
            contentAlignment = Alignment.Center,
        ) { Text(sex.ifBlank { "?" }, color = Color.White) }
    }
}

/** Female or male (F, M), as chips. */
@Composable
fun GenderChoice(gender: String, onGender: (String) -> Unit) {
    // A value other than "F" or "M" leaves both chips unselected.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(gender == "F", { onGender("F") }, { Text("Female") })
        FilterChip(gender == "M", { onGender("M") }, { Text("Male") })
    }
}

/** A file path field with a Browse… button that opens a chooser; the path may also be typed. */
@Composable
fun FileField(label: String, path: String, onPath: (String) -> Unit, save: Boolean = false, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(path, onPath, label = { Text(label) }, singleLine = true, modifier = Modifier.weight(1f))
        // The Swing dialog is modal and has no parent window. It starts at the current path when
        // one is typed, and save switches it to a save dialog. Cancelling leaves the path as it
        // was.
        OutlinedButton(onClick = {
            val chooser = JFileChooser().apply { if (path.isNotBlank()) selectedFile = File(path) }
            val answer = if (save) chooser.showSaveDialog(null) else chooser.showOpenDialog(null)
            if (answer == JFileChooser.APPROVE_OPTION) onPath(chooser.selectedFile.absolutePath)
        }) { Text("Browse…") }
    }
}

/** Search for a patient and choose one; [selected] is shown once chosen. */
@Composable
fun PatientPicker(selected: Patient?, onPick: (Patient) -> Unit, modifier: Modifier = Modifier) {
    // The search text is local to the picker. The chosen patient lives with the caller and appears
    // here only in the label.
    var query by remember { mutableStateOf("") }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(
            query, { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            label = { Text(if (selected == null) "Find patient" else "Patient: ${selected.number} ${selected.fullName}") },
        )
        // A blank query hides the result list entirely.
        if (query.isNotBlank()) {
            // remember(query) runs the search once per distinct query rather than on every redraw;
            // results are capped at 8.
            val found = remember(query) { PatientRepository.search(query, limit = 8) }
            LazyColumn(Modifier.heightIn(max = 200.dp).glass(corner = 12, elevated = false)) {
                // Picking a patient reports it to the caller and clears the query, which closes
                // the list.
                keyedItems(found, { it.id }) { p ->
                    Text(
                        "${p.number}  ${p.fullName}",
                        Modifier.fillMaxWidth().clickable { onPick(p); query = "" }.padding(8.dp),
                    )
                }
            }
        }
    }
}
