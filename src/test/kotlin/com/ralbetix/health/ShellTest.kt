/*
 * Tests the health app's shell, sign-in and supporting services, each against a fresh temporary
 * database that freshDb creates after clearing Session. The UI tests drive composables with
 * runComposeUiTest and then check both the rendered text and the global Session, so sign-in and
 * sign-out are confirmed by state as well as by what is on screen. The other tests call
 * UserRepository, AuthService, SupportPrompt and the data repositories directly. They create users
 * with chosen roles and check login refusal, the modules each role sees, the seed row counts and
 * the support-prompt timing. All of them rely on the seeded admin account with password admin123.
 */
package com.ralbetix.health

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.ralbetix.health.core.auth.AuthService
import com.ralbetix.health.core.auth.Session
import com.ralbetix.health.core.db.Db
import com.ralbetix.health.core.db.Icd10Codes
import com.ralbetix.health.core.db.RolePermissions
import com.ralbetix.health.core.db.Roles
import com.ralbetix.health.core.db.Users
import com.ralbetix.health.core.support.SupportPrompt
import com.ralbetix.health.data.AppointmentRepository
import com.ralbetix.health.data.DrugRepository
import com.ralbetix.health.data.InvoiceRepository
import com.ralbetix.health.data.PatientRepository
import com.ralbetix.health.data.QueueRepository
import com.ralbetix.health.data.UserRepository
import com.ralbetix.health.modules.DashboardModule
import com.ralbetix.health.modules.ModuleRegistry
import com.ralbetix.health.ui.theme.AstridTheme
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * runComposeUiTest belongs to the experimental Compose test API, so the class must opt in.
 */
@OptIn(ExperimentalTestApi::class)
class ShellTest {

    @Test
    fun signInRefusesEmptyAndWrongThenOpensTheShellWithBannerAndSignsOut() = runComposeUiTest {
        freshDb()
        setContent { AstridTheme { App() } }
        // With both fields empty, clicking shows a prompt and leaves Session.user unset.
        onNodeWithText("Sign in").performClick()
        onNodeWithText("Enter your username and password.").assertExists()

        onNodeWithText("Username").performTextInput("admin")
        onNodeWithText("Password").performTextInput("wrong")
        onNodeWithText("Sign in").performClick()
        onNodeWithText("Wrong username or password, or the account is inactive.").assertExists()
        assertNull(Session.user)

        // Replacement clears "wrong" first, whereas performTextInput would append and give
        // "wrongadmin123".
        onNodeWithText("Password").performTextReplacement("admin123")
        onNodeWithText("Sign in").performClick()
        assertEquals("admin", Session.user?.username)
        // onFirst is used because a title can match several nodes, and onNodeWithText fails on
        // more than one match.
        ModuleRegistry.modules.forEach { onAllNodesWithText(it.title).onFirst().assertExists() }
        // The match is on a substring, so the rest of the banner text may change; the banner shows
        // because the seeded admin still has the default password.
        onNodeWithText("The admin password is still the default", substring = true).assertExists()

        onNodeWithText("Sign out").performClick()
        assertNull(Session.user)
        onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun inactiveAccountIsRefused() {
        freshDb(signInAdmin = true)
        val admin = Session.user!!
        val role = UserRepository.listRoles().first { it.name == "Cashier" }
        // The test expects create to return null when the user is created.
        assertNull(UserRepository.create(admin.id, "cash", "secret1", "Cash Ier", role.id, "F", null))
        val id = UserRepository.list().first { it.username == "cash" }.id
        // Only isActive changes here, so the correct password below must still be refused.
        UserRepository.updateDetails(admin.id, id, "Cash Ier", null, "F", null, isActive = false)
        assertNull(AuthService.login("cash", "secret1"))
    }

    @Test
    fun seedHoldsBranchRolesCodesAndAdminOnlyOnce() {
        freshDb()
        // Db.init runs again on the same folder, found by stripping the SQLite JDBC prefix from
        // the URL; the exact counts below show that seeding adds no duplicate rows.
        Db.init(Db.connection.url.removePrefix("jdbc:sqlite:").let { java.io.File(it).parentFile })
        transaction(Db.connection) {
            assertEquals(6, Roles.selectAll().count())
            assertEquals(30, Icd10Codes.selectAll().count())
            assertEquals(1, Users.selectAll().count())
            assertTrue(RolePermissions.selectAll().count() > 6)
        }
        // Still true because nothing in the test changed the admin password.
        assertTrue(AuthService.isDefaultAdminPasswordStillActive())
    }

    @Test
    fun receptionistAndPharmacistSeeTheirOwnModules() {
        freshDb(signInAdmin = true)
        val admin = Session.user!!
        // Creates a user with the named role, logs in as that user and returns the titles of the
        // modules they can see.
        fun titlesFor(roleName: String, username: String): List<String> {
            val role = UserRepository.listRoles().first { it.name == roleName }
            assertNull(UserRepository.create(admin.id, username, "secret1", username, role.id, "M", null))
            return ModuleRegistry.visibleTo(AuthService.login(username, "secret1")!!).map { it.title }
        }
        // Comparing lists also checks the order in which modules appear.
        assertEquals(listOf("Dashboard", "Patients", "Appointments", "Queue", "About"), titlesFor("Receptionist", "rita"))
        assertEquals(listOf("Dashboard", "Patients", "Pharmacy", "About"), titlesFor("Pharmacist", "paul"))
    }

    @Test
    fun supportPromptShowsEveryEighthLaunchUntilDismissed() {
        freshDb()
        // Adding 1 turns each zero-based index into a launch number, so the prompt shows on
        // launches 8 and 16 only.
        val shown = (1..16).map { SupportPrompt.evaluateOnStartup() }
        assertEquals(listOf(8, 16), shown.indices.filter { shown[it] }.map { it + 1 })
        SupportPrompt.dismissForever()
        // After dismissal, even the eighth launch, which would otherwise show the prompt, stays
        // silent.
        assertFalse((1..8).any { SupportPrompt.evaluateOnStartup() })
    }

    @Test
    fun dashboardShowsTheCounts() = runComposeUiTest {
        freshDb(signInAdmin = true)
        val admin = Session.user!!
        val p = PatientRepository.register(admin.id, "Grace", "Nakato", "F", null, null, null)
        PatientRepository.register(admin.id, "John", "Okello", "M", null, null, null)
        // The appointment is dated today so that it counts under "Appointments today".
        AppointmentRepository.create(admin.id, p.id, "${LocalDate.now()} 09:30", "Review")
        // Three check-ins of the same patient count as three waiting entries.
        repeat(3) { QueueRepository.checkIn(admin.id, p.id, "normal") }
        repeat(4) { InvoiceRepository.create(admin.id, p.id, "Consultation", 1500) }
        repeat(5) { DrugRepository.add(admin.id, "Drug $it", null, null, 100) }
        // Only DashboardModule is rendered, so the sign-in screen is skipped.
        setContent { AstridTheme { DashboardModule() } }
        listOf("Patients" to "2", "Appointments today" to "1", "Waiting in queue" to "3", "Unpaid bills" to "4", "Medicines" to "5")
            .forEach { (label, value) ->
                onNodeWithText(label).assertExists()
                // Exact text matching works because the five counts are all different, so each
                // value is found on exactly one node.
                onNodeWithText(value).assertExists()
            }
    }
}
