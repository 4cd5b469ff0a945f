/*
 * Finishes a Play Billing purchase and builds the parameters that describe it. execute
 * acknowledges or consumes the purchase according to the state from stateRef, and the listeners
 * report any non-zero response code as an SdkException. The properties read from the Purchase and
 * the OrderFields ext, and buildParams combines them with ProductList prices and with user and
 * device ids.
 */
package app.core

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase

internal class PurchaseConsumer(
    private val mBillingClient: BillingClient,
    private val purchase: Purchase,
    private val ext: OrderFields,
) : Transaction() {
    companion object {
        /**
         * A response code of 0 is BillingResponseCode.OK; any other code is reported together with
         * ext.first.
         */
        private fun onAcknowledged(consumer: PurchaseConsumer, result: BillingResult) {
            if (result.responseCode != 0) {
                val e = SdkException("Charge_transaction_finish_error",
                    """code:${result.responseCode},msg:${result.debugMessage},orderSn:${consumer.ext.first}""")
                ErrorReporter.reportException(e)
            }
        }

        private fun onConsumed(result: BillingResult, token: String) {
            if (result.responseCode != 0) {
                val e =
                    SdkException("Charge_transaction_finish_error",
                        """code:${result.responseCode},msg:${result.debugMessage}""")
                ErrorReporter.reportException(e)
            }
        }
    }

    /**
     * Example: ext.first "AB123" gives "AB". A value of two or fewer characters falls through to
     * ext.fourth, then to the region, then to the fallback key.
     */
    override val productId: String
        get() {
            ext.first?.let {
                if (it.isNotEmpty() && it.length > 2) {
                    return it.substring(0, 2)
                }
            }
            return if (ext.fourth.isNullOrEmpty().not()) {
                ext.fourth!!
            } else {
                return ApiEndpoints.tracker.region ?: AppContext.defaults.fallbackKey
            }
        }

    override val purchaseToken: String?
        get() = ext.first

    /**
     * Returns the first product of the purchase, while id returns the Play order id.
     */
    override val orderId: String
        get() = purchase.products[0]

    override val timestamp: Long
        get() = purchase.purchaseTime

    override val id: String
        get() = purchase.orderId

    override fun execute() {
        // states 2 and 3 acknowledge the purchase, every other state consumes it
        when(stateRef().value) {
            2, 3 -> {
                val consumer = this
                val listener = AcknowledgePurchaseResponseListener { result: BillingResult -> onAcknowledged(consumer, result) }
                mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken).build(), listener)
                // Returning here keeps an acknowledged purchase from also being consumed.
                return
            }
        }
        mBillingClient.consumeAsync(ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken).build()) { result, s -> onConsumed(result, s) }
    }

    /**
     * Money and currency prefer the ext values, then fall back to the product's locale entry, then
     * to an empty string. For example, an empty ext.second with a locale entry of ("0.99", "USD")
     * gives money "0.99". ActivityHolder.activity must be set, or the !! throws.
     */
    override fun buildParams(products: ProductList): Map<String, Any> {
        val keyHash = HashedKey(ApiEndpoints.tracker.userId + "," + purchase.orderId + "," + DeviceInfo2.getDeviceId())
        val id = orderId
        val product = products.getLocale(id)
        val money = if (!ext.second.isNullOrEmpty()) ext.second else product?.first ?: ""
        val currency = if (!ext.third.isNullOrEmpty()) ext.third else product?.second ?: ""

        val params = mutableMapOf(
            "purchase_token" to purchase.purchaseToken,
            "purchase_signature" to purchase.signature,
            "product_id" to id,
            "data" to keyHash,
            "money" to money,
            "currency" to currency,
            "package_name" to ActivityHolder.activity!!.packageName
        )
        // When ext.first is empty, v=3 is sent instead of order_sn.
        if (ext.first.isNullOrEmpty()) {
            params["v"]="3"
        } else {
            params["order_sn"]=ext.first
        }
        return params
    }
}
