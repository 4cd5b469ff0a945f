/*
 * Wraps the Google Play billing client. connect builds one client and publishes a billing state: 2
 * while connecting, then 1 or 0. Once that state is known, it sends the events held by onEvent.
 * Product lookups and purchase launches dereference the client, so connect must run first. Results
 * leave through EventBus: product maps go to the caller's event, purchases go to
 * SdkEvent.ChargeTransactions wrapped as PurchaseConsumer, and launch outcomes go to
 * SdkEvent.Charge. A launch and the purchase listener share pendingCharges, where each
 * CallOnceFlag lets either the listener or a 10-second timer answer that launch, but not both.
 */
package app.core

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.seconds

class BillingManager(val manager: ChargeManager) {

    private var billingClient:BillingClient? = null
    /**
     * Holds one flag per launch the billing flow accepted, oldest first. The purchase listener
     * takes the oldest, so updates are matched to launches in launch order. A flag's called bit
     * decides whether the listener or the launch timeout answers it.
     */
    private val pendingCharges = mutableListOf<CallOnceFlag>()
    // Events held by onEvent until the connection resolves
    private val waitingEvents = mutableListOf<Int>()

    /**
     * Makes connect run once, so a second call keeps the existing client and listener.
     */
    private var started = false

    fun connect() {
        if (started) return
        started = true
        // Needs a tracked current activity; the !! throws if there is none.
        billingClient = BillingClient.newBuilder(ActivityTracker.currentActivity()!!)
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(
                    billingResult: BillingResult,
                    purchases: MutableList<Purchase>?
                ) {
                    // The flag is removed even when the timeout already answered it, so no stale
                    // entries remain. callEvent stays null in that case and also for updates that
                    // have no pending launch.
                    val flag = pendingCharges.removeFirstOrNull()
                    val callEvent = if (flag == null || !flag.called.compareAndSet(false, true)) null else flag.callEvent
                    // Non-OK codes map to a text key. Timeout and service unavailable share one
                    // key, and unsupported feature and billing unavailable share another.
                    val result = when (billingResult.responseCode) {
                        BillingResponseCode.OK -> {
                            val list = mutableListOf<PurchaseConsumer>()
                            if (purchases?.isNotEmpty() == true) {
                                purchases.forEach {
                                    list.add(
                                        PurchaseConsumer(
                                            billingClient!!,
                                            it,
                                            OrderFields(
                                                it.accountIdentifiers?.obfuscatedProfileId
                                            )
                                        )

                                    )
                                }
                            }
                            // Successful updates go out even with no waiting launch (callEvent
                            // null) or an empty list, and the ChargeTransactions handler receives
                            // them either way.
                            EventBus.send(
                                SdkEvent.ChargeTransactions.ordinal,
                                ChargeManager.ChargeTransactionsData(
                                    callEvent,
                                    list
                                ),
                                true
                            )
                            // Leaves the listener so the error mapping below only runs for non-OK
                            // codes.
                            return
                        }
                        BillingResponseCode.SERVICE_TIMEOUT -> ResTextKey.ChargeTransactionTimeout
                        BillingResponseCode.FEATURE_NOT_SUPPORTED -> ResTextKey.ChargeNotSupport
                        BillingResponseCode.USER_CANCELED -> ResTextKey.ChargeTransactionCancel //用户取消
                        BillingResponseCode.SERVICE_UNAVAILABLE -> ResTextKey.ChargeTransactionTimeout//请求超时
                        BillingResponseCode.BILLING_UNAVAILABLE -> ResTextKey.ChargeNotSupport//该版本不允许计费
                        BillingResponseCode.ITEM_UNAVAILABLE -> ResTextKey.ChargeProductFail//请求商品在Google play中未被发现
                        BillingResponseCode.DEVELOPER_ERROR -> ResTextKey.ChargeParamsError//参数有误，错误的apk密钥用于签名等
                        BillingResponseCode.ITEM_ALREADY_OWNED -> ResTextKey.ChargeTranscationOwned//requested action on the item already owned by the user
                        else ->ResTextKey.ChargeTransactionFail
                    }
                    // A failure is reported and posted only while a launch is still waiting; an
                    // error arriving after the timeout already posted success is dropped.
                    if (callEvent != null) {
                        ErrorReporter.reportException(SdkException("charge err",AppSetup.localize(result)))
                        EventBus.postAll(
                            callEvent,
                            0,
                            result.ordinal
                        )
                    }
                }
            })
            .enablePendingPurchases()
            .build()

        // 2 = not ready yet, until the connection resolves
        AppContext.updateBillingState { 2 }
        // ConnectionListener sets the final state and handles retries.
        billingClient?.startConnection(ConnectionListener())

    }

    /**
     * @param list product ids
     */
    fun queryProductDetails(list: List<String>, event: Int) {
        // No ids means no query would answer, so the empty result is sent at once.
        if (list.isEmpty()) return EventBus.send(event, emptyMap<String, PlatformProduct>())
        val inappList = mutableListOf<QueryProductDetailsParams.Product>()
        val subsList = mutableListOf<QueryProductDetailsParams.Product>()
        // Records which sub-queries to run, 0 for INAPP and 1 for SUBS. As a set it holds at most
        // two entries, however many ids are asked for.
        val unknownQuery = mutableSetOf<Int>()
        list.forEach {
            // Types 1 and 2 query as INAPP, type 3 as SUBS, and any other value queries the id
            // under both types. For ids a (type 1) and b (unknown), inappList is [a, b], subsList
            // is [b] and unknownQuery is {0, 1}, so two queries run.
            when (manager.productCache.typeOf(it)) {
                1, 2 -> {
                    inappList.add(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                            .setProductType(BillingClient.ProductType.INAPP).build()
                    )
                    unknownQuery.add(0)
                }
                3 -> {
                    unknownQuery.add(1)
                    subsList.add(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                            .setProductType(BillingClient.ProductType.SUBS).build()
                    )
                }
                else -> {
                    inappList.add(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                            .setProductType(BillingClient.ProductType.INAPP).build()
                    )
                    subsList.add(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                            .setProductType(BillingClient.ProductType.SUBS).build()
                    )
                    unknownQuery.add(0)
                    unknownQuery.add(1)
                }
            }
        }
        val resultMap = mutableMapOf<String, PlatformProduct>()
        // Expects one send per sub-query and merges each partial map into resultMap. The handler
        // treats i == -1 as the last call and only then forwards the merged map to event. An id
        // found by two sub-queries keeps the later one's entry.
        val eventId = EventBus.registry().registerAll(unknownQuery.size) { i, map: Map<String, PlatformProduct>?, _ ->
            map?.let {
                resultMap.putAll(it)
            }
            if (i == -1) {
                // null when no sub-query found a product
                EventBus.send(event, resultMap.ifEmpty { null })
            }
        }
        unknownQuery.forEach {
            AppSetup.runSafely(eventId) {
                val queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder().let { params ->
                        if (it == 0) {
                            params.setProductList(inappList)
                        } else {
                            params.setProductList(subsList)
                        }
                    }.build()
                // A null client throws here, so connect must have run.
                billingClient!!.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                    when (billingResult.responseCode) {
                        BillingResponseCode.OK -> {
                            if (productDetailsList.isNotEmpty()) {
                                val productMap =
                                    mutableMapOf<String, PlatformProduct>()
                                productDetailsList.forEach { productDetails ->
                                    when (productDetails.productType) {
                                        BillingClient.ProductType.INAPP -> {
                                            // INAPP details are expected to carry one-time offer
                                            // details; the !! throws otherwise.
                                            productDetails.oneTimePurchaseOfferDetails!!.let {
                                                productMap[productDetails.productId] =
                                                    PlatformProduct(
                                                        productDetails.productId,
                                                        productDetails.name,
                                                        it.formattedPrice,
                                                        PriceFormat.formatPrice(it.priceAmountMicros),
                                                        it.priceCurrencyCode,
                                                        productDetails
                                                    )
                                            }
                                        }

                                        BillingClient.ProductType.SUBS -> {
                                            // A subscription is priced from the first pricing
                                            // phase of its first offer. One with no offer or no
                                            // phase is left out of the map.
                                            productDetails.subscriptionOfferDetails?.let {
                                                if (it.size > 0) {
                                                    val offer = it[0]
                                                    val pricingPhases = offer.pricingPhases
                                                    val list = pricingPhases.pricingPhaseList
                                                    if (list.size > 0) {
                                                        val item = list[0]
                                                        productMap[productDetails.productId] =
                                                            PlatformProduct(
                                                                productDetails.productId,
                                                                productDetails.name,
                                                                item.formattedPrice,
                                                                PriceFormat.formatPrice(item.priceAmountMicros),
                                                                item.priceCurrencyCode,
                                                                productDetails
                                                            )
                                                    }
                                                }

                                            }
                                        }
                                    }


                                }
                                // The return skips the null send below, so each sub-query sends
                                // exactly once.
                                EventBus.send(eventId, productMap, true)
                                return@queryProductDetailsAsync
                            }
                        }
                        else -> {
                            ErrorReporter.reportException(Exception("code-${billingResult.responseCode},msg-${billingResult.debugMessage}"))
                        }
                    }
                    // Empty or failed answers send null so the aggregate still counts this
                    // sub-query.
                    EventBus.send(eventId, null, true)
                }
            }
        }

    }

    fun launchPurchase(product: PlatformProduct, orderSn: String?) {
        // platformData2 must hold the ProductDetails stored by queryProductDetails; any other type
        // makes the cast throw.
        val p = product.platformData2 as ProductDetails
        val productDetailsParamsList:List<ProductDetailsParams>? = when(p.productType){
            BillingClient.ProductType.SUBS->{
                // A subscription buys its first offer, the same one queryProductDetails priced it
                // from. A product without offer details yields null and is posted as not
                // supported.
                p.subscriptionOfferDetails?.let {
                    val offerToken = it[0].offerToken
                    listOf(
                        ProductDetailsParams.newBuilder()
                            .setOfferToken(offerToken)
                            .setProductDetails(p)
                            .build()
                    )
                }

            }
            BillingClient.ProductType.INAPP ->{
                listOf(
                    ProductDetailsParams.newBuilder()
                        .setProductDetails(p)
                        .build()
                )
            }
            else->{
                null
            }

        }

        if (productDetailsParamsList == null) {
            EventBus.postAll(SdkEvent.Charge.ordinal,0,ResTextKey.ChargeNotSupport.ordinal)
        } else {

            // Debug builds use a fixed country. Otherwise the user's selected country wins over
            // the device country.
            val country = if (Config.isDebugEnabled()) "de" else AppContext.settings().selectedCountry() ?: AppContext.device().country()
            // The profile id joins orderSn, num2, currency2 and country with ^, using an empty
            // orderSn when it is null. For orderSn A1, num2 5, currency2 USD and country US it is
            // A1^5^USD^US. The purchase listener and queryPurchases read it back into OrderFields.
            val params= BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setIsOfferPersonalized(true)
                .setObfuscatedAccountId(CryptoUtils.md5String(AppContext.account().userId()))

                .setObfuscatedProfileId(
                    "${orderSn ?: ""}^${product.num2}^${product.currency2}^$country"
                )
                .build()
            try {
                val responseCode=billingClient!!.launchBillingFlow(
                    ActivityTracker.currentActivity()!!,
                    params
                ).responseCode
                // OK only means the flow opened; the outcome arrives later through the purchase
                // listener.
                if (responseCode == BillingResponseCode.OK) {
                    // Queued before the timer starts so the listener can find it.
                    val flag=CallOnceFlag(SdkEvent.Charge.ordinal)
                    pendingCharges.add(flag)
                    // Reports success if no purchase update arrives within the timeout
                    ThreadUtil.schedule(10.0.seconds) {
                        // Whichever side flips called first answers the launch. If the timer wins,
                        // the launch is posted as success (1), and a later purchase update no
                        // longer carries this callEvent.
                        if (flag.called.compareAndSet(false, true)) {
                            Napier.d(message = TimeoutMessage)
                            pendingCharges.remove(flag)
                            EventBus.postAll(
                                flag.callEvent,
                                1,
                                ResTextKey.Success.ordinal
                            )
                        }
                    }
                } else {
                    ErrorReporter.reportException(SdkException("Google charge error","responseCode:$responseCode"))
                    EventBus.postAll(SdkEvent.Charge.ordinal,0,ResTextKey.ChargeTransactionFail.ordinal)
                }
            }catch (e:Throwable){
                // Exceptions during launch, including a missing client or activity, post the same
                // failure as a non-OK code.
                ErrorReporter.reportException(e)
                EventBus.postAll(SdkEvent.Charge.ordinal,0,ResTextKey.ChargeTransactionFail.ordinal)
            }

        }

    }


    fun queryPurchases(
        callEvent: Int,
    ) {
        // Both product types are queried, and the aggregate below waits for one send per type.
        val types= listOf(BillingClient.ProductType.SUBS,BillingClient.ProductType.INAPP)
        val purchasesList= mutableListOf<PurchaseConsumer>()
        // Combines the purchase lists and, on the call with i == -1, forwards them with callEvent
        // to ChargeTransactions, the same path the purchase listener uses.
        val eventId=EventBus.registry().registerAll(types.size){ i, purchases: List<PurchaseConsumer>?, _ ->
            purchases?.let {
                purchasesList.addAll(it)
            }
            if (i==-1){
                EventBus.send(
                    SdkEvent.ChargeTransactions.ordinal,
                    ChargeManager.ChargeTransactionsData(callEvent,purchasesList)
                )
            }
        }
        for (it in types){
           AppSetup.runSafely(eventId) {
               billingClient?.queryPurchasesAsync(
                   QueryPurchasesParams.newBuilder()
                       .setProductType(it)
                       .build()
               ) { billingResult, list ->
                   if (billingResult.responseCode == BillingResponseCode.OK) {
                       val strings = mutableListOf<PurchaseConsumer>()
                       list.forEach { purchase ->
                           strings.add(
                               PurchaseConsumer(
                                   billingClient!!,
                                   purchase,
                                   OrderFields(purchase.accountIdentifiers?.obfuscatedProfileId)
                               )

                           )
                       }
                       EventBus.send(eventId, strings, true)
                   } else {
                       // A failed type still sends null so the aggregate completes with the other
                       // type's purchases.
                       EventBus.send(eventId, null, true)
                   }
               }
           }


        }

    }


    fun executeSqls(sqls:List<String>) {
    }

    /**
     * Holds the event until the connection resolves; it is sent after the billing state is set.
     */
    fun onEvent(event:Int) {
        // Held events are only sent by resolveState, so an event added after the state is known
        // waits for the next connection outcome.
        waitingEvents.add(event)
    }

    /**
     * Sets the state before sending so handlers of the held events see it. The events are sent
     * without a payload, and the queue is then emptied.
     */
    private fun resolveState(state: Int) {
        AppContext.updateBillingState { state }
        waitingEvents.forEach { EventBus.send(it) }
        waitingEvents.clear()
    }

    val code: String
        get() = "100"

    /**
     * Retries reuse this listener instance, so each attempt ends in resolveState or another retry.
     */
    private inner class ConnectionListener : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            // Reports 0 at once, then reconnects after 5 seconds; a later successful setup moves
            // the state to 1.
            resolveState(0)
            ThreadUtil.schedule(5.0.seconds) {
                billingClient!!.startConnection(this)
            }
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            when(billingResult.responseCode){
                // Transient codes retry after 5 seconds without changing the state, so held events
                // wait for a final answer.
                BillingResponseCode.SERVICE_TIMEOUT,BillingResponseCode.SERVICE_UNAVAILABLE,BillingResponseCode.SERVICE_DISCONNECTED->{
                    ThreadUtil.schedule(5.0.seconds) {
                        billingClient!!.startConnection(this)
                    }
                }
                BillingResponseCode.OK->{
                    resolveState(1)
                }
                else->{
                    // Other codes are final: they are reported once and resolved as 0, with no
                    // retry.
                    ErrorReporter.reportException(SdkException("charge startConnection-${billingResult.responseCode}"))
                    resolveState(0)
                }

            }

        }
    }

    /**
     * Supplies the Napier message logged when the launch timeout answers a charge.
     */
    private object TimeoutMessage:()->String{
        override fun invoke(): String {
            return "charge,tranContext timeout"
        }
    }
}
