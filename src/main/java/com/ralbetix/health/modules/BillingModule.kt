package com.ralbetix.health.modules

import androidx.compose.runtime.Composable
import com.ralbetix.health.ui.screens.BillingScreen

/** The billing module: its screen is [BillingScreen]. */
@Composable
fun BillingModule() {
    BillingScreen()
}
