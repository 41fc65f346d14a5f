/*
 * Wraps the RuStore Pay client to start one-step purchases of a single consumable, to pass payment
 * deep-link intents to the SDK, and to answer host queries for prices, purchase recovery,
 * confirmation and acknowledgement. Both purchase and the "recover" query record each order's
 * invoice and purchase ids in an in-memory map keyed by order id. The "confirm" and "acknowledge"
 * queries act only on an order whose ids match that map. Each call captures a generation counter
 * at its start; invalidate bumps the counter and clears the map, so callbacks from earlier calls
 * neither reply nor repopulate it.
 */
package dev.evtarix.nativeapp.shared

import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.callback.PurchaseEventListener
import ru.rustore.sdk.pay.model.AcknowledgementState
import ru.rustore.sdk.pay.model.AppUserId
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.SdkTheme

internal class RuStorePayRuntime {
    /**
     * Pairs an order request with the invoice and purchase ids the SDK reported for it; confirm
     * and acknowledge check incoming fields against this record.
     */
    private data class Observed(
        val request: RuStorePayHost.Purchase,
        val invoice: String,
        val purchase: String,
    )

    /**
     * The client is fetched from getInstance on every access rather than held in a field.
     */
    private val client: RuStorePayClient
        get() = RuStorePayClient.getInstance()

    // Callbacks started under an older generation are dropped.
    private var generation = 0L
    /**
     * Keyed by order id, so a later record for the same order replaces the earlier one.
     */
    private val observed = mutableMapOf<String, Observed>()

    /**
     * After this, pending purchase and query callbacks see a different generation and do nothing,
     * and remember stops writing to the map.
     */
    fun invalidate() {
        generation += 1
        observed.clear()
    }

    fun proceed(intent: Intent?): Boolean {
        val data = intent?.data
        // Only VIEW intents with this custom scheme go to the SDK; anything else returns false so
        // the caller can handle it.
        if (intent?.action != Intent.ACTION_VIEW || data?.scheme != "evtarix-rustore-pay") {
            return false
        }
        // Data strings over 8192 characters are rejected before the SDK sees them; a missing data
        // string counts as length 0.
        if ((intent.dataString?.length ?: 0) > 8_192) {
            return false
        }
        return runCatching {
            // The SDK receives a copy of the intent, and any exception it throws becomes false.
            client.intentInteractor.proceedIntent(Intent(intent), SdkTheme.DARK)
            true
        }.getOrDefault(false)
    }

    fun purchase(request: RuStorePayHost.Purchase, done: (RuStorePayHost.Outcome) -> Unit) {
        val current = generation
        var invoice: String? = null
        var purchase: String? = null
        var cancelled = false
        var resolved = false
        // Picks the status used on failure: "pending" when both ids are known, "cancelled" if the
        // cancel event fired, otherwise "unavailable". For example, a cancel event carrying only a
        // purchase id leaves the invoice null and gives "cancelled".
        fun completion() = if (invoice != null && purchase != null) {
            "pending"
        } else if (cancelled) {
            "cancelled"
        } else {
            "unavailable"
        }

        // The first outcome wins. The failure listener and the completion listener can both report
        // the same error, and the second call is dropped here.
        fun resolve(outcome: RuStorePayHost.Outcome) {
            if (current != generation || resolved) {
                return
            }
            resolved = true
            done(outcome)
        }

        // A null id never overwrites a value already seen. For example, onPurchaseCreated(p1, i1)
        // followed by onPaymentFailed(null, null) keeps p1 and i1. The map entry is written only
        // once both ids are known.
        fun remember(purchaseId: PurchaseId?, invoiceId: InvoiceId?) {
            purchase = purchaseId?.value ?: purchase
            invoice = invoiceId?.value ?: invoice
            val exactPurchase = purchase ?: return
            val exactInvoice = invoice ?: return
            if (current == generation) {
                observed[request.orderId] = Observed(request, exactInvoice, exactPurchase)
            }
        }

        val listener = object : PurchaseEventListener {
            override fun onPaymentStarted(purchaseId: PurchaseId, invoiceId: InvoiceId) {
                remember(purchaseId, invoiceId)
            }
            override fun onPaymentCompleted(purchaseId: PurchaseId, invoiceId: InvoiceId) {
                remember(purchaseId, invoiceId)
            }
            override fun onPaymentFailed(purchaseId: PurchaseId?, invoiceId: InvoiceId?) {
                remember(purchaseId, invoiceId)
            }
            override fun onPurchaseCreated(purchaseId: PurchaseId, invoiceId: InvoiceId) {
                remember(purchaseId, invoiceId)
            }
            override fun onPurchaseCancelled(purchaseId: PurchaseId?, invoiceId: InvoiceId?) {
                // The flag is set before the ids are stored, but completion still prefers
                // "pending" when both ids end up known.
                cancelled = true
                remember(purchaseId, invoiceId)
            }
        }

        // Always asks for exactly one unit, tied to the host's order id and user id.
        client.purchaseInteractor.purchase(
            ProductPurchaseParams(
                productId = ProductId(request.productId),
                quantity = Quantity(1),
                orderId = OrderId(request.orderId),
                appUserId = AppUserId(request.appUserId),
            ),
            preferredPurchaseType = PreferredPurchaseType.ONE_STEP,
            theme = SdkTheme.DARK,
            listener = listener,
        )
            .addOnSuccessListener { started ->
                if (current != generation) {
                    return@addOnSuccessListener
                }
                // A successful result counts only if it echoes the requested order and product, is
                // a consumable and has quantity 1; otherwise the purchase is reported as
                // unavailable despite the SDK's success.
                if (
                    started.orderId?.value == request.orderId &&
                    started.productId.value == request.productId &&
                    started.productType == ProductType.CONSUMABLE_PRODUCT &&
                    started.quantity.value == 1
                ) {
                    remember(started.purchaseId, started.invoiceId)
                    resolve(RuStorePayHost.Outcome("submitted", invoice, purchase))
                } else {
                    resolve(RuStorePayHost.Outcome("unavailable"))
                }
            }
            .addOnFailureListener {
                resolve(RuStorePayHost.Outcome(completion(), invoice, purchase))
            }
            .addOnCompletionListener { error ->
                if (error != null) {
                    resolve(RuStorePayHost.Outcome(completion(), invoice, purchase))
                }
            }
    }

    /**
     * Dispatches on the method name and replies through finish, which is skipped if invalidate ran
     * since the call began. An unknown method replies null, and a missing JSON field makes the
     * org.json getters throw.
     */
    fun query(method: String, fields: JSONObject, done: (JSONObject?) -> Unit) {
        val current = generation

        fun finish(value: JSONObject?) {
            if (current == generation) {
                done(value)
            }
        }
        when (method) {
            "products" -> {
                val rawIds = fields.getJSONArray("product_ids")
                val ids = List(rawIds.length()) { index -> rawIds.getString(index) }
                client.productInteractor.getProducts(ids.map(::ProductId))
                    .addOnSuccessListener { products ->
                        if (
                            products.size != ids.size ||
                            products.map { it.productId.value }.toSet() != ids.toSet() ||
                            products.any {
                                // The reply is null unless the returned ids match the requested
                                // set with the same count, and each product is a consumable priced
                                // in RUB with a positive price. A missing price counts as 0, so
                                // every product that passes has a price, which the !! below relies
                                // on.
                                it.type != ProductType.CONSUMABLE_PRODUCT ||
                                    it.currency.value != "RUB" ||
                                    (it.price?.value ?: 0) <= 0
                            }
                        ) {
                            finish(null)
                            return@addOnSuccessListener
                        }
                        finish(
                            JSONObject().put(
                                "products",
                                JSONArray(
                                    products.map { product ->
                                        JSONObject()
                                            .put("product_id", product.productId.value)
                                            .put("amount_minor", product.price!!.value)
                                            .put("currency", "RUB")
                                    }
                                )
                            )
                        )
                    }
                    .addOnFailureListener { finish(null) }
                    .addOnCompletionListener { error -> if (error != null) finish(null) }
            }
            "recover" -> {
                val rawOrders = fields.getJSONArray("orders")
                // Each order entry is parsed with purchaseFields, and the !! throws if it returns
                // null.
                val requests = List(rawOrders.length()) { index ->
                    RuStorePayHost.purchaseFields(rawOrders.getJSONObject(index))!!
                }
                // The value "test" matches only sandbox purchases; any other value matches only
                // non-sandbox ones.
                val test = fields.getString("environment") == "test"
                client.purchaseInteractor.getPurchases(ProductType.CONSUMABLE_PRODUCT)
                    .addOnSuccessListener { purchases ->
                        if (current != generation) {
                            return@addOnSuccessListener
                        }
                        val restored = purchases.filterIsInstance<ProductPurchase>().mapNotNull { purchase ->
                            val request = requests.singleOrNull {
                                it.orderId == purchase.orderId?.value && it.productId == purchase.productId.value
                            } ?: return@mapNotNull null
                            if (purchase.sandbox != test || purchase.quantity.value != 1) {
                                return@mapNotNull null
                            }
                            Observed(request, purchase.invoiceId.value, purchase.purchaseId.value)
                        }
                        val orderIds = restored.map { it.request.orderId }
                        // Duplicate order ids, or more than 20 matches, reply null and store
                        // nothing. For example, two purchases for one order give 2 entries but a
                        // set of size 1.
                        if (orderIds.toSet().size != restored.size || restored.size > 20) {
                            finish(null)
                            return@addOnSuccessListener
                        }
                        // Restored records overwrite existing entries for those orders, so a later
                        // confirm or acknowledge can find them.
                        restored.forEach { value -> observed[value.request.orderId] = value }
                        finish(JSONObject().put("purchases", JSONArray(restored.map(::receipt))))
                    }
                    .addOnFailureListener { finish(null) }
                    .addOnCompletionListener { error -> if (error != null) finish(null) }
            }
            "confirm", "acknowledge" -> {
                val request = RuStorePayHost.purchaseFields(fields)!!
                // Proceeds only when the stored request is equal as a data class and both ids
                // match the fields exactly.
                val known = observed[request.orderId]
                if (
                    known == null ||
                    known.request != request ||
                    known.invoice != fields.getString("invoice_id") ||
                    known.purchase != fields.getString("purchase_id")
                ) {
                    finish(null)
                    return
                }
                val purchaseId = PurchaseId(known.purchase)
                // "confirm" completes a two-step purchase and "acknowledge" marks it ACKNOWLEDGED.
                // Both reply with the receipt built from the stored record.
                if (method == "confirm") {
                    client.purchaseInteractor.confirmTwoStepPurchase(purchaseId)
                        .addOnSuccessListener { finish(receipt(known)) }
                        .addOnFailureListener { finish(null) }
                        .addOnCompletionListener { error -> if (error != null) finish(null) }
                } else {
                    client.purchaseInteractor.updateAcknowledgementState(purchaseId, AcknowledgementState.ACKNOWLEDGED)
                        .addOnSuccessListener { finish(receipt(known)) }
                        .addOnFailureListener { finish(null) }
                        .addOnCompletionListener { error -> if (error != null) finish(null) }
                }
            }
            else -> finish(null)
        }
    }

    /**
     * The status is always "submitted"; the ids come from the stored record rather than from the
     * query fields.
     */
    private fun receipt(value: Observed): JSONObject = JSONObject()
        .put("status", "submitted")
        .put("order_id", value.request.orderId)
        .put("invoice_id", value.invoice)
        .put("purchase_id", value.purchase)
}
