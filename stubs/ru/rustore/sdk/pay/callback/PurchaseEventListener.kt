// Stand-in for the RuStore Pay SDK's purchase listener (see RuStorePayClient.kt): the callbacks
// RuStorePayRuntime overrides. The stand-in client never calls them, as nothing is paid.
package ru.rustore.sdk.pay.callback

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId

interface PurchaseEventListener {
    fun onPaymentStarted(purchaseId: PurchaseId, invoiceId: InvoiceId)
    fun onPaymentCompleted(purchaseId: PurchaseId, invoiceId: InvoiceId)
    fun onPaymentFailed(purchaseId: PurchaseId?, invoiceId: InvoiceId?)
    fun onPurchaseCreated(purchaseId: PurchaseId, invoiceId: InvoiceId)
    fun onPurchaseCancelled(purchaseId: PurchaseId?, invoiceId: InvoiceId?)
}
