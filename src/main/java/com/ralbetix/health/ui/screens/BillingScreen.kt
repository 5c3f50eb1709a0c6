package com.ralbetix.health.ui.screens

import androidx.compose.runtime.MutableState
import com.ralbetix.health.core.print.DocumentPrinter
import com.ralbetix.health.data.Bill
import com.ralbetix.health.data.InvoiceRepository

/** Reloads the bills into [billsState]. */
fun refreshBills(billsState: MutableState<List<Bill>>) {
    billsState.value = InvoiceRepository.list()
}

/** Prints [bill] as a PDF; [printStatusState] then says where it was saved, or why it failed. */
fun printBill(printStatusState: MutableState<String?>, bill: Bill) {
    printStatusState.value = runCatching { DocumentPrinter.printInvoice(bill) }
        .fold({ "Saved ${bill.number} to ${it.absolutePath}" }, { "Couldn't print ${bill.number}: ${it.message}" })
}
