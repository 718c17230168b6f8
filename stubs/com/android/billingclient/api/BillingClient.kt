/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): the store can't be had here.
 * Only the members that the app calls. It answers unpaid: it knows no product and no purchase
 * goes through until a test's own call (addProduct, setPaid) says so. Like the real client, it
 * answers later through the main looper, never inside the call.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * This has no effect here, and build() accepts a client without a listener; the Play
         * Billing library's builder throws when no purchases-updated listener is set.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    private var ready = false

    fun isReady() = ready

    fun startConnection(stateListener: BillingClientStateListener) = later {
        ready = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * This ignores each product's type and looks ids up only among those added with addProduct,
     * while Play Billing matches ids per product type.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, detailsListener: ProductDetailsResponseListener) = later {
        detailsListener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK),
            params.productList.mapNotNull { products[it.productId] })
    }

    /**
     * This ignores the activity and shows no purchase screen, unlike Play Billing. The outcome
     * depends only on addProduct and setPaid, and the call itself always returns OK, even for an
     * unknown product.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val details = params.productDetailsParamsList.firstOrNull()?.productDetails
        later {
            when {
                details == null || products[details.productId] == null ->
                    listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_UNAVAILABLE), null)
                !paid -> listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
                else -> {
                    val token = UUID.randomUUID().toString()
                    val json = JSONObject().put("productId", details.productId).put("purchaseToken", token)
                        .put("purchaseTime", System.currentTimeMillis()).toString()
                    val purchase = Purchase(token, listOf(details.productId), json)
                    purchases.add(purchase)
                    listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
                }
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * This returns every held purchase whatever type is asked for, while Play Billing returns only
     * purchases of that type.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, purchasesListener: PurchasesResponseListener) = later {
        purchasesListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases.toList())
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, ackListener: AcknowledgePurchaseResponseListener) = later {
        purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        ackListener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    fun consumeAsync(params: ConsumeParams, consumeListener: ConsumeResponseListener) = later {
        purchases.removeAll { it.purchaseToken == params.purchaseToken }
        consumeListener.onConsumeResponse(BillingResult(BillingResponseCode.OK), params.purchaseToken)
    }

    private fun later(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        private val products = LinkedHashMap<String, ProductDetails>()
        private val purchases = ArrayList<Purchase>()
        private var paid = false

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** Lets the store know a product (for a test's own call). */
        @JvmStatic
        fun addProduct(productId: String, name: String, priceAmountMicros: Long, formattedPrice: String, currencyCode: String) {
            products[productId] = ProductDetails(productId, name,
                ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, formattedPrice, currencyCode))
        }

        /** Whether the billing flows that follow are paid (for a test's own call); unpaid by default. */
        @JvmStatic
        fun setPaid(paid: Boolean) {
            this.paid = paid
        }
    }
}

class BillingResult internal constructor(val responseCode: Int) {
    override fun toString() = "BillingResult(responseCode=$responseCode)"
}

/**
 * The client here never calls onBillingServiceDisconnected, while Play Billing calls it when the
 * connection to the store is lost.
 */
interface BillingClientStateListener {
    fun onBillingServiceDisconnected()
    fun onBillingSetupFinished(billingResult: BillingResult)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class ProductDetails internal constructor(
    val productId: String,
    val name: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails
) {
    class OneTimePurchaseOfferDetails internal constructor(
        val priceAmountMicros: Long,
        val formattedPrice: String,
        val priceCurrencyCode: String
    )
}

class Purchase internal constructor(val purchaseToken: String, val products: List<String>, val originalJson: String) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false
        internal set
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails?) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(productDetails)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
