package com.ralbetix.health.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralbetix.health.data.AppointmentRepository
import com.ralbetix.health.data.DrugRepository
import com.ralbetix.health.data.InvoiceRepository
import com.ralbetix.health.data.PatientRepository
import com.ralbetix.health.data.QueueRepository
import com.ralbetix.health.ui.screens.GlassCard
import com.ralbetix.health.ui.screens.ModuleScreen

/** The five counts of the clinic at a glance, read each time the dashboard opens. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DashboardModule() {
    val counts = remember {
        listOf(
            "Patients" to PatientRepository.count(),
            "Appointments today" to AppointmentRepository.countToday().toLong(),
            "Waiting in queue" to QueueRepository.waitingCount().toLong(),
            "Unpaid bills" to InvoiceRepository.countUnpaid().toLong(),
            "Medicines" to DrugRepository.count(),
        )
    }
    ModuleScreen("Dashboard") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            counts.forEach { (label, value) ->
                GlassCard(Modifier.width(200.dp)) {
                    Text(label, style = MaterialTheme.typography.labelMedium)
                    Text(value.toString(), style = MaterialTheme.typography.headlineMedium)
                }
            }
        }
    }
}
