// Stand-in for the Play Billing client (com.android.billingclient.api), written for this project
// from the calls its code makes; not the vendor's code. The "store" lives in the process: a
// catalogue of products (any product id asked for is a one-time product at US$0.99 unless a test
// lists it with setTestProduct) and the account's owned purchases. Purchases answer unpaid
// (USER_CANCELED) unless the test itself marked the product with testPayNext. Answers come on the
// Android main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.UUID

class BillingClient private constructor(
    private val packageName: String,
    private val listener: PurchasesUpdatedListener,
) {
    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient = BillingClient(
            context.packageName,
            requireNotNull(listener) { "Please provide a valid listener for purchases updates." },
        )
    }

    private val main: Handler get() = Handler(Looper.getMainLooper())

    @Volatile
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        main.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    /** Details of the asked products that the catalogue holds with the asked type. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        main.post {
            if (!isReady) {
                listener.onProductDetailsResponse(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), emptyList())
                return@post
            }
            val details = params.productList.mapNotNull { p ->
                productOf(p.productId).takeIf { it.type == p.productType }?.details()
            }
            listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details)
        }
    }

    /**
     * Opens the purchase screen (answers OK at once); the outcome reaches the PurchasesUpdatedListener:
     * OK with a new purchase when the test marked the product paid, USER_CANCELED otherwise,
     * ITEM_ALREADY_OWNED for an owned product.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected")
        val details = params.productDetailsParamsList.firstOrNull()?.productDetails
            ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "no product")
        main.post {
            val productId = details.productId
            val (result, bought) = synchronized(store) {
                when {
                    owned.any { productId in it.products } ->
                        BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.") to null
                    paidNext.remove(productId) -> {
                        val ids = AccountIdentifiers(params.obfuscatedAccountId, params.obfuscatedProfileId)
                        val purchase = own(packageName, productId, details.productType, ids)
                        BillingResult(BillingResponseCode.OK) to mutableListOf(purchase)
                    }
                    else -> BillingResult(BillingResponseCode.USER_CANCELED, "User canceled.") to null
                }
            }
            listener.onPurchasesUpdated(result, bought)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /** The owned purchases of the asked type. */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        main.post {
            val list = synchronized(store) { owned.filter { it.productType == params.productType } }
            listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), list)
        }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        main.post {
            val purchase = synchronized(store) { owned.firstOrNull { it.purchaseToken == params.purchaseToken } }
            if (purchase == null) {
                listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user."))
            } else {
                purchase.isAcknowledged = true
                listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
            }
        }
    }

    /** Consuming removes the purchase from the account so the product can be bought again. */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        main.post {
            val removed = synchronized(store) { owned.removeAll { it.purchaseToken == params.purchaseToken } }
            val result = if (removed) BillingResult(BillingResponseCode.OK)
            else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.")
            listener.onConsumeResponse(result, params.purchaseToken)
        }
    }

    private class CatalogueEntry(
        val productId: String,
        val type: String,
        val name: String,
        val priceMicros: Long,
        val currency: String,
    ) {
        fun details(): ProductDetails {
            val price = String.format(Locale.US, "%s%.2f", if (currency == "USD") "$" else "$currency ", priceMicros / 1_000_000.0)
            return if (type == ProductType.SUBS) {
                val phase = ProductDetails.PricingPhase(price, priceMicros, currency)
                val offer = ProductDetails.SubscriptionOfferDetails("offer.$productId", ProductDetails.PricingPhases(listOf(phase)))
                ProductDetails(productId, type, name, null, listOf(offer))
            } else {
                val offer = ProductDetails.OneTimePurchaseOfferDetails(price, priceMicros, currency)
                ProductDetails(productId, type, name, offer, null)
            }
        }
    }

    companion object {
        private val store = Any()
        private val catalogue = mutableMapOf<String, CatalogueEntry>()
        private val paidNext = mutableSetOf<String>()
        private val owned = mutableListOf<Purchase>()

        /** Adds a new purchase of [productId] to the account; call it holding the store's lock. */
        private fun own(packageName: String, productId: String, type: String, ids: AccountIdentifiers): Purchase = Purchase(
            orderId = "GPA.${(1000..9999).random()}-${(1000..9999).random()}-${(1000..9999).random()}-${(10000..99999).random()}",
            packageName = packageName,
            products = listOf(productId),
            purchaseTime = System.currentTimeMillis(),
            purchaseToken = UUID.randomUUID().toString().replace("-", ""),
            accountIdentifiers = ids,
            productType = type,
        ).also { owned.add(it) }

        private fun productOf(productId: String): CatalogueEntry = synchronized(store) {
            catalogue[productId] ?: CatalogueEntry(productId, ProductType.INAPP, productId, 990_000L, "USD")
        }

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)

        /** Test hook: lists a product in the store's catalogue (type ProductType.INAPP or SUBS). */
        @JvmStatic
        fun setTestProduct(productId: String, type: String, priceMicros: Long, currency: String = "USD", name: String = productId) {
            synchronized(store) { catalogue[productId] = CatalogueEntry(productId, type, name, priceMicros, currency) }
        }

        /** Test hook: the next purchase flow for [productId] is paid instead of cancelled. */
        @JvmStatic
        fun testPayNext(productId: String) {
            synchronized(store) { paidNext.add(productId) }
        }

        /**
         * Test hook: the account already owns [productId] (paid in an earlier session), bought with the
         * given obfuscated profile id; returns the purchase.
         */
        @JvmStatic
        fun testOwn(productId: String, obfuscatedProfileId: String? = null): Purchase = synchronized(store) {
            own("", productId, productOf(productId).type, AccountIdentifiers(null, obfuscatedProfileId))
        }

        /** Test hook: the purchases the account holds now (not consumed). */
        @JvmStatic
        fun testOwnedPurchases(): List<Purchase> = synchronized(store) { owned.toList() }

        /** Test hook: empties the catalogue, the marks and the owned purchases. */
        @JvmStatic
        fun testReset() {
            synchronized(store) {
                catalogue.clear()
                paidNext.clear()
                owned.clear()
            }
        }
    }
}
