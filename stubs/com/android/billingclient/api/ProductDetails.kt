// Stand-in for Play Billing products and purchases (com.android.billingclient.api), written for this
// project from the calls its code makes; not the vendor's code.
package com.android.billingclient.api

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val name: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    class OneTimePurchaseOfferDetails internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
    )

    class PricingPhase internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
    )

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class SubscriptionOfferDetails internal constructor(
        val offerToken: String,
        val pricingPhases: PricingPhases,
    )
}

class AccountIdentifiers internal constructor(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

/** A purchase held by the user's account; originalJson is what signature signs. */
class Purchase internal constructor(
    val orderId: String,
    val packageName: String,
    val products: List<String>,
    val purchaseTime: Long,
    val purchaseToken: String,
    val accountIdentifiers: AccountIdentifiers?,
    internal val productType: String,
) {
    @Volatile
    var isAcknowledged: Boolean = false
        internal set

    private val originalJson: String = org.json.JSONObject()
            .put("orderId", orderId)
            .put("packageName", packageName)
            .put("productId", products.firstOrNull())
            .put("purchaseTime", purchaseTime)
            .put("purchaseState", 0)
            .put("purchaseToken", purchaseToken)
            .put("obfuscatedAccountId", accountIdentifiers?.obfuscatedAccountId)
            .put("obfuscatedProfileId", accountIdentifiers?.obfuscatedProfileId)
            .put("quantity", 1)
            .toString()

    /** The stand-in store's signature of originalJson: Base64 of its SHA-256 digest. */
    val signature: String = android.util.Base64.encodeToString(
            java.security.MessageDigest.getInstance("SHA-256").digest(originalJson.toByteArray()),
            android.util.Base64.NO_WRAP,
        )
}
