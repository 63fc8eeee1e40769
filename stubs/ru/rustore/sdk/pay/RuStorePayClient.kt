// Stand-in for the RuStore pay SDK (ru.rustore.sdk.pay, not served by any registry here). It answers
// as a store account that has paid for nothing: no products can be had, no purchase goes through
// and no purchase is found.
package ru.rustore.sdk.pay

import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.model.AcknowledgementState
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SdkTheme

class RuStorePayClient private constructor() {

    val productInteractor = ProductInteractor()
    val purchaseInteractor = PurchaseInteractor()

    class ProductInteractor {
        fun getProducts(ids: List<ProductId>): Task<List<Product>> =
            Task.oshibka(RuStorePaymentException("Товары недоступны: RuStore не подключён"))
    }

    class PurchaseInteractor {
        fun purchase(
            params: ProductPurchaseParams, tip: PreferredPurchaseType, tema: SdkTheme, developerPayload: String?,
        ): Task<ProductPurchaseResult> =
            Task.oshibka(RuStorePaymentException("Оплата недоступна: RuStore не подключён"))

        fun getPurchase(id: PurchaseId): Task<Purchase> =
            Task.oshibka(RuStorePaymentException("Покупка ${id.value} не найдена"))

        fun updateAcknowledgementState(
            id: PurchaseId, state: AcknowledgementState, developerPayload: String?,
        ): Task<Unit> = Task.oshibka(RuStorePaymentException("Покупка ${id.value} не найдена"))
    }

    companion object {
        private val client = RuStorePayClient()
        fun getInstance(): RuStorePayClient = client
    }
}
