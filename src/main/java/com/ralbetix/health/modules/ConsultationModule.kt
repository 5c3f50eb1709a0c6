package com.ralbetix.health.modules

import androidx.compose.runtime.Composable
import com.ralbetix.health.ui.screens.ModuleScreen

@Composable
fun ConsultationModule() {
    ModuleScreen("Consultations")
}
