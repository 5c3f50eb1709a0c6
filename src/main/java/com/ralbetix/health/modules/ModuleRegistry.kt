package com.ralbetix.health.modules

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.SpaceDashboard

import com.ralbetix.health.core.auth.CurrentUser

/**
 * Single source of truth for the app's modules and what the signed-in user can see.
 * The app is module-first: the dashboard is just another module, and "Add-ons" is
 * itself a module (admin-only). Adding a future module = add one entry here.
 */
object ModuleRegistry {

    /**
     * List order is the display order, because visibleTo filters this list without re-sorting. A
     * permission string like "patients.read|patients.write" is split on '|', and the user needs
     * only one of its codes. Null means the module is always shown, so every user sees at least
     * Dashboard and About. Admin and Add-ons share "admin.users", so they always appear or
     * disappear together.
     */
    val modules: List<AppModule> = listOf(
        AppModule("dashboard", "Dashboard", Icons.Outlined.SpaceDashboard, null) { DashboardModule() },
        AppModule("patients", "Patients", Icons.Outlined.Groups, "patients.read|patients.write") { PatientsModule() },
        AppModule("appointments", "Appointments", Icons.Outlined.CalendarMonth, "appointments.write") { AppointmentsModule() },
        AppModule("queue", "Queue", Icons.Outlined.HowToReg, "queue.manage") { QueueModule() },
        AppModule("consultations", "Consultations", Icons.Outlined.MedicalServices, "clinical.write") { ConsultationModule() },
        AppModule("pharmacy", "Pharmacy", Icons.Outlined.Medication, "pharmacy.dispense|pharmacy.stock") { PharmacyModule() },
        AppModule("billing", "Billing", Icons.Outlined.ReceiptLong, "billing.collect|billing.read") { BillingModule() },
        AppModule("reports", "Reports", Icons.Outlined.Insights, "reports.all|clinical.write") { ReportsModule() },
        AppModule("admin", "Administration", Icons.Outlined.AdminPanelSettings, "admin.users") { AdminModule() },
        // Add-ons is an admin capability (managing + viewing the list).
        AppModule("addons", "Add-ons", Icons.Outlined.Extension, "admin.users") { AddonsModule() },
        AppModule("about", "About", Icons.Outlined.Info, null) { AboutModule() },
    )

    /** Modules visible to [user], in their intended display order. */
    fun visibleTo(user: CurrentUser): List<AppModule> = modules.filter { mod ->
        mod.requiredPermission == null ||
            mod.requiredPermission.split('|').any { user.can(it) }
    }
}
