// Stand-in for the RuStore Pay SDK (ru.rustore.sdk:pay, which no registry here serves): only the
// members RuStorePayRuntime calls, written from those calls. Billing is not rebuilt: nothing is
// ever paid. Every purchase fails unpaid, the store lists no products and no purchases, and
// confirming or acknowledging finds no purchase. Nothing here can be set to answer otherwise.
package ru.rustore.sdk.pay

import android.content.Intent
import ru.rustore.sdk.pay.callback.PurchaseEventListener
import ru.rustore.sdk.pay.model.AcknowledgementState
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.SdkTheme

/** A finished call: its listeners run at once with the stored result. */
class Task<T>(private val result: Result<T>) {
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { result.onSuccess(listener) }
    fun addOnFailureListener(listener: (Throwable) -> Unit) = apply { result.onFailure(listener) }
    fun addOnCompletionListener(listener: (Throwable?) -> Unit) = apply { listener(result.exceptionOrNull()) }
}

class RuStorePayClient private constructor() {
    val intentInteractor = IntentInteractor()
    val purchaseInteractor = PurchaseInteractor()
    val productInteractor = ProductInteractor()

    class IntentInteractor {
        /** With no payment screen to return to, a returning link changes nothing. */
        fun proceedIntent(intent: Intent, theme: SdkTheme) = Unit
    }

    class PurchaseInteractor {
        fun purchase(
            params: ProductPurchaseParams,
            preferredPurchaseType: PreferredPurchaseType,
            theme: SdkTheme,
            listener: PurchaseEventListener,
        ): Task<ProductPurchaseResult> = Task(Result.failure(IllegalStateException("unpaid")))

        fun getPurchases(type: ProductType): Task<List<Purchase>> = Task(Result.success(emptyList()))

        fun confirmTwoStepPurchase(purchaseId: PurchaseId): Task<Unit> = unknown(purchaseId)

        fun updateAcknowledgementState(purchaseId: PurchaseId, state: AcknowledgementState): Task<Unit> = unknown(purchaseId)

        private fun unknown(purchaseId: PurchaseId) =
            Task<Unit>(Result.failure(IllegalStateException("no purchase ${purchaseId.value}")))
    }

    class ProductInteractor {
        fun getProducts(ids: List<ProductId>): Task<List<Product>> = Task(Result.success(emptyList()))
    }

    companion object {
        private val instance = RuStorePayClient()
        fun getInstance() = instance
    }
}
