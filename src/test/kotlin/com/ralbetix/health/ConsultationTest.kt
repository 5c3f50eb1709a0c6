/*
 * Tests the consultation screen end to end: opening an encounter, then recording notes, vitals, a
 * diagnosis and prescription lines, and finalizing. Tests run in a tall Skiko window so every
 * field of the open encounter can be reached without scrolling. Small helpers type into fields by
 * label and click by text. Results are read back through `EncounterRepository`, with the encounter
 * id taken from the only row in the encounters table. One test starts from a queue entry and
 * expects it marked done; the other starts from a patient search and checks vitals parsing, where
 * a blank field is stored as null and text is refused.
 */
package com.ralbetix.health

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runSkikoComposeUiTest
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.db.Encounters
import com.ralbetix.health.data.DrugRepository
import com.ralbetix.health.data.EncounterRepository
import com.ralbetix.health.data.EncounterVitals
import com.ralbetix.health.data.PatientRepository
import com.ralbetix.health.data.QueueRepository
import com.ralbetix.health.modules.ConsultationModule
import com.ralbetix.health.ui.theme.AstridTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

@OptIn(ExperimentalTestApi::class)
class ConsultationTest {

    /** Tall enough that the whole open encounter is on screen without scrolling. */
    private val tall = Size(1280f, 3200f)

    private fun patient() = PatientRepository.register(Session.user!!.id, "Grace", "Nakato", "F", null, null, null)

    /**
     * `single()` throws unless exactly one encounter exists, so each test must open only one.
     */
    private fun encounterId() = transaction(Db.connection) { Encounters.selectAll().single()[Encounters.id] }

    /**
     * Replaces whatever the field holds, so a field can be overwritten or cleared with "".
     */
    private fun ComposeUiTest.type(label: String, text: String) = onNodeWithText(label).performTextReplacement(text)

    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performClick()

    @Test
    fun queueEntryThroughDraftVitalsDiagnosisAndPrescriptionToFinalize() = runSkikoComposeUiTest(tall) {
        freshDb(signInAdmin = true)
        val admin = Session.user!!
        // Puts the patient in today's queue and adds two medicines, so Start and the drug search
        // have something to show.
        QueueRepository.checkIn(admin.id, patient().id, "normal")
        DrugRepository.add(admin.id, "Amoxicillin", "capsule", "500 mg", 100)
        DrugRepository.add(admin.id, "Paracetamol", "tablet", "500 mg", 50)
        setContent { AstridTheme { ConsultationModule() } }
        // Starting from the queue row opens an encounter linked to that queue entry.
        click("Start")
        type("Subjective", "Fever for two days")
        click("Save draft")
        type("Temperature °C", "38.5")
        type("Pulse", "96")
        click("Save vitals")
        type("Search ICD-10", "malaria")
        // ICD-10 results read code, two spaces, then description.
        click("B54  Malaria, unspecified")
        // For each drug: search by prefix, pick the result (name, strength and form separated by
        // two spaces), fill the line and add it. This gives two prescription lines.
        listOf("Amox" to "Amoxicillin  500 mg  capsule", "Para" to "Paracetamol  500 mg  tablet").forEach { (query, result) ->
            type("Find drug", query)
            click(result)
            type("Dose", "500 mg")
            type("Frequency", "3 times a day")
            type("Quantity", "15")
            click("Add line")
        }
        click("Save prescription")
        click("Finalize")
        onNodeWithText("Consultation finalized.").assertExists()

        val id = encounterId()
        val encounter = EncounterRepository.get(id)!!
        assertEquals("Fever for two days", encounter.subjective)
        assertNotNull(encounter.finalizedAt)
        // Only temperature and pulse were entered, so the other four vitals are null.
        assertEquals(EncounterVitals(38.5, 96, null, null, null, null), EncounterRepository.latestVitals(id))
        assertEquals(listOf("B54"), EncounterRepository.listDiagnoses(id).map { it.code })
        assertEquals(
            listOf("Amoxicillin", "Paracetamol"),
            EncounterRepository.listPrescriptionLines(id).map { it.drugName }.sorted(),
        )
        // Finalizing also marks the linked queue entry done.
        assertEquals("done", QueueRepository.listToday().single().status)
    }

    @Test
    fun vitalsBlankIsNullAndNonNumberIsRefused() = runSkikoComposeUiTest(tall) {
        freshDb(signInAdmin = true)
        val p = patient()
        setContent { AstridTheme { ConsultationModule() } }
        type("Find patient", "Grace")
        // The search result reads number, two spaces, then full name.
        click("${p.number}  ${p.fullName}")
        click("Start consultation")
        val id = encounterId()
        type("Pulse", "fast")
        type("SpO2 %", "97")
        click("Save vitals")
        onNodeWithText("Pulse must be a number.").assertExists()
        assertNull(EncounterRepository.latestVitals(id))
        // Clearing the field turns pulse into null, and the save then stores SpO2 97 in the fifth
        // position.
        type("Pulse", "")
        click("Save vitals")
        assertEquals(EncounterVitals(null, null, null, null, 97, null), EncounterRepository.latestVitals(id))
        // An encounter started from a search, not the queue, has no queue entry.
        assertNull(EncounterRepository.get(id)!!.queueEntryId)
    }
}
