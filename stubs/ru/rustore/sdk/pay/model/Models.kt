// Stand-in for the RuStore Pay SDK's model classes (see RuStorePayClient.kt): only the types and
// fields RuStorePayRuntime reads or builds.
package ru.rustore.sdk.pay.model

/**
 * Wraps identifiers, quantity, currency and price in one-field types, which the purchase
 * parameters, results, products and purchases below use as fields.
 */
data class ProductId(val value: String)
data class OrderId(val value: String)
data class AppUserId(val value: String)
data class InvoiceId(val value: String)
data class PurchaseId(val value: String)
data class Quantity(val value: Int)
data class Currency(val value: String)
data class Price(val value: Int)

enum class ProductType { CONSUMABLE_PRODUCT }
enum class PreferredPurchaseType { ONE_STEP }
enum class SdkTheme { DARK }
enum class AcknowledgementState { ACKNOWLEDGED }

data class ProductPurchaseParams(
    val productId: ProductId,
    val quantity: Quantity,
    val orderId: OrderId?,
    val appUserId: AppUserId?,
)

data class ProductPurchaseResult(
    val orderId: OrderId?,
    val productId: ProductId,
    val productType: ProductType,
    val quantity: Quantity,
    val purchaseId: PurchaseId,
    val invoiceId: InvoiceId,
)

data class Product(val productId: ProductId, val type: ProductType, val currency: Currency, val price: Price?)

interface Purchase

data class ProductPurchase(
    val orderId: OrderId?,
    val productId: ProductId,
    val sandbox: Boolean,
    val quantity: Quantity,
    val invoiceId: InvoiceId,
    val purchaseId: PurchaseId,
) : Purchase
