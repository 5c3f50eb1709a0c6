/*
 * Tests booking appointments and running the day's queue through their Compose screens. `pick`
 * selects a patient through the shared search field. The appointments test checks that an invalid
 * date is refused, that bookings and cancellations move `countToday`, and that rows for other days
 * or with other statuses are not counted. The queue test runs inside `offUtcDate`, so "today" must
 * come from the local zone: check-in numbering, then the Call, Complete and Left actions, checked
 * through statuses and `waitingCount`.
 */
package com.ralbetix.health

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.data.AppointmentRepository
import com.ralbetix.health.data.PatientRepository
import com.ralbetix.health.data.QueueRepository
import com.ralbetix.health.modules.AppointmentsModule
import com.ralbetix.health.modules.QueueModule
import com.ralbetix.health.ui.theme.AstridTheme
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class AppointmentsQueueTest {

    /**
     * Types the name, then clicks the search result whose text contains two spaces before the
     * name; result rows show the patient number, two spaces, then the name.
     */
    private fun ComposeUiTest.pick(name: String) {
        onNodeWithText("Find patient").performTextInput(name)
        onNodeWithText("  $name", substring = true).performClick()
    }

    @Test
    fun bookingRefusesABadDateThenListsCountsAndCancels() = runComposeUiTest {
        freshDb(signInAdmin = true)
        PatientRepository.register(Session.user!!.id, "Grace", "Nakato", "F", null, null, null)
        setContent { AstridTheme { AppointmentsModule() } }
        pick("Grace Nakato")
        val date = onNodeWithText("Date and time", substring = true)
        // February 30 does not exist, so booking is refused with a hint and nothing is stored.
        date.performTextInput("2026-02-30 10:00")
        onNodeWithText("Book").performClick()
        onNodeWithText("Type the date", substring = true).assertExists()
        assertTrue(AppointmentRepository.list().isEmpty())

        // Today's date at 09:30, so the booking falls on the day `countToday` covers.
        val at = "${LocalDate.now()} 09:30"
        date.performTextReplacement(at)
        onNodeWithText("Book").performClick()
        onNodeWithText(at).assertExists()
        assertEquals(1, AppointmentRepository.countToday())
        onNodeWithText("Cancel").performClick()
        // Cancelling keeps the row but changes its status, and a cancelled booking no longer
        // counts toward today.
        assertEquals("cancelled", AppointmentRepository.list().single().status)
        assertEquals(0, AppointmentRepository.countToday())

        val admin = Session.user!!.id
        val patientId = AppointmentRepository.list().single().patientId
        // 200 bookings for tomorrow, then one for today. The count must still be 1: tomorrow's
        // rows and the earlier cancelled one are excluded.
        repeat(200) { AppointmentRepository.create(admin, patientId, "${LocalDate.now().plusDays(1)} 08:00", null) }
        AppointmentRepository.create(admin, patientId, at, null)
        assertEquals(1, AppointmentRepository.countToday())
    }

    /** Runs [block] in a zone whose date differs from UTC's now: UTC-12 before noon UTC, UTC+14 after. */
    private fun offUtcDate(block: () -> Unit) {
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(if (ZonedDateTime.now(ZoneOffset.UTC).hour < 12) "Etc/GMT+12" else "Etc/GMT-14"))
        try { block() } finally { TimeZone.setDefault(saved) }
    }

    @Test
    fun checkInTakesTheNextNumberThenCallCompleteAndLeftMoveTheQueue() = offUtcDate { runComposeUiTest {
        freshDb(signInAdmin = true)
        val admin = Session.user!!.id
        val grace = PatientRepository.register(admin, "Grace", "Nakato", "F", null, null, null)
        PatientRepository.register(admin, "John", "Okello", "M", null, null, null)
        // Grace is checked in first, as normal, so she holds number 1.
        QueueRepository.checkIn(admin, grace.id, "normal")
        setContent { AstridTheme { QueueModule() } }
        pick("John Okello")
        onNodeWithText("Urgent").performClick()
        onNodeWithText("Check in").performClick()
        // John gets number 2 although he is urgent, and the test expects him to be last in
        // `listToday`.
        val john = QueueRepository.listToday().last()
        assertEquals(listOf(2, "urgent", "John Okello"), listOf(john.queueNumber, john.priority, john.patientName))

        // Pairs each entry's status, in list order, with the waiting count, so one assertion
        // covers both.
        fun queue() = QueueRepository.listToday().map { it.status } to QueueRepository.waitingCount()
        assertEquals(listOf("waiting", "waiting") to 2, queue())
        // The first Call button belongs to Grace, the first row.
        onAllNodesWithText("Call")[0].performClick()
        assertEquals(listOf("in_consultation", "waiting") to 1, queue())
        // `onNodeWithText` needs exactly one match, so at this point only Grace's row offers
        // Complete and only John's offers Left.
        onNodeWithText("Complete").performClick()
        onNodeWithText("Left").performClick()
        assertEquals(listOf("done", "left") to 0, queue())
    } }
}
