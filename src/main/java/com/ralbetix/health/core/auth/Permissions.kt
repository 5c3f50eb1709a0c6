/*
 * Permission strings stored per role and checked through CurrentUser.can.
 */
package com.ralbetix.health.core.auth

object Permissions {
    /**
     * A role holding this literal value passes can for every string, including strings not listed
     * here.
     */
    const val ALL = "*"

    const val PATIENTS_READ = "patients.read"
    const val PATIENTS_WRITE = "patients.write"
    const val CLINICAL_WRITE = "clinical.write"
    const val VITALS_WRITE = "vitals.write"
    const val QUEUE_MANAGE = "queue.manage"
    const val APPOINTMENTS_WRITE = "appointments.write"
    const val PRESCRIPTIONS_WRITE = "prescriptions.write"
    const val PHARMACY_DISPENSE = "pharmacy.dispense"
    const val PHARMACY_STOCK = "pharmacy.stock"
    const val BILLING_COLLECT = "billing.collect"
    const val BILLING_READ = "billing.read"
    const val REPORTS_ALL = "reports.all"
    const val ADMIN_USERS = "admin.users"
}
