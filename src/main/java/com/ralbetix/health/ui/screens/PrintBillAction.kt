/*
 * Wraps printing of one captured bill as a no-argument callback; printBill receives
 * printStatusState together with the bill.
 */
package com.ralbetix.health.ui.screens

import androidx.compose.runtime.MutableState
import com.ralbetix.health.data.Bill

class PrintBillAction(
    private val bill: Bill,
    private val printStatusState: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        printBill(printStatusState, bill)
    }
}
