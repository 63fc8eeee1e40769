// Stand-in for the model types of the RuStore pay SDK (ru.rustore.sdk.pay.model), only those that
// the app names.
package ru.rustore.sdk.pay.model

import java.util.Date

data class ProductId(val value: String)
data class PurchaseId(val value: String)
data class AmountLabel(val value: String)
data class Product(val productId: ProductId, val amountLabel: AmountLabel)
data class ProductPurchaseParams(val productId: ProductId)
data class ProductPurchaseResult(val purchaseId: PurchaseId)

enum class AcknowledgementState { PENDING, ACKNOWLEDGED }
enum class PreferredPurchaseType { ONE_STEP, TWO_STEP }
enum class SdkTheme { LIGHT, DARK }
enum class ProductPurchaseStatus { PAID, CONFIRMED, CANCELLED }
enum class SubscriptionPurchaseStatus { ACTIVE, PAUSED, TERMINATED }

sealed class Purchase
class ProductPurchase(
    val purchaseId: PurchaseId, val productId: ProductId,
    val status: ProductPurchaseStatus, val acknowledgementState: AcknowledgementState,
) : Purchase()
class SubscriptionPurchase(
    val purchaseId: PurchaseId, val productId: ProductId,
    val status: SubscriptionPurchaseStatus, val expirationDate: Date,
) : Purchase()

sealed class PurchaseAvailabilityResult {
    object Available : PurchaseAvailabilityResult()
    class Unavailable(val cause: Throwable) : PurchaseAvailabilityResult()
}

open class RuStorePaymentException(message: String) : Exception(message) {
    class ProductPurchaseCancelled : RuStorePaymentException("Оплата отменена")
}
