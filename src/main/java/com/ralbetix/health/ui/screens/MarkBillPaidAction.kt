/*
 * No-argument callback that marks one captured bill paid for the current user, then reloads the
 * bill list into billsState.
 */
package com.ralbetix.health.ui.screens

import androidx.compose.runtime.MutableState
import com.ralbetix.health.core.auth.CurrentUser
import com.ralbetix.health.data.Bill
import com.ralbetix.health.data.InvoiceRepository

class MarkBillPaidAction(
    private val user: CurrentUser,
    private val bill: Bill,
    private val billsState: MutableState<List<Bill>>
) : () -> Unit {

    override fun invoke() {
        InvoiceRepository.markPaid(user.id, bill.id)
        // The reload runs only after markPaid returns, so the paid change can appear in the list.
        refreshBills(billsState)
    }
}
