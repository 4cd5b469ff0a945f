/*
 * Registers the charge event handlers and routes each one either to the billing layer in dbHelper
 * or to ChargeHandler. Each handler is bound to an SdkEvent ordinal and given other events through
 * requireEvents: ChargeSetCallback names Login, Charge and both recoveries name ChargeSetCallback,
 * and ChargeProducts names Init. onChargeSetCallback stores the callback, connects, loads product
 * types and locales, and starts transactionCache. Asynchronous billing results come back through
 * callback ids from enqueue, which are passed to dbHelper. onChargeFinished records finished
 * transactions in MmkvStore, and onChargeTransactions uses those keys to drop finished
 * transactions it has already seen.
 */
package app.core

import com.f.a.Foocats_ChargeOptions
import com.f.a.Foocats_DataCharge
import com.f.a.Foocats_DataChargeProduct
import kotlinx.atomicfu.atomic

class ChargeManager : HandlerProvider {
    companion object {
        const val NOTIFY_RECORD_TABLE = "notify_record"

        private val logger = Logger(ChargeManager::class)
    }

    val dbHelper = BillingManager(this)
    /**
     * A lazily obtained queue named "charge". onChargeTransactions runs its MmkvStore filtering on
     * it.
     */
    val chargeStore by lazy { ThreadUtil.instance.getQueue("charge") }
    /**
     * The first access runs the create statement through dbHelper and then builds a SqlDatabase
     * from the same statement list.
     */
    val chargeData by lazy {
        val sqls = mutableListOf(
            "create table if not exists $NOTIFY_RECORD_TABLE(order_sn text primary key,status integer)"
        )
        dbHelper.executeSqls(sqls)
        SqlDatabase("charge", sqls)
    }
    /**
     * Becomes true only when a queryProducts call with a null event gets non-null details, so a
     * failed locale load can be retried later.
     */
    private var localesInitialized = false
    val callbackHandler = ChargeVerifyHandler(this)
    val transactionCache = ChargeNotifier(this)
    val productCache = ProductList()

    /**
     * The getter builds a new list on every access.
     */
    override val interceptors: List<EventHandler<*, *>>
        get() = buildList {
            add(TypedEventHandler(SdkEvent.ChargeSetCallback.ordinal, this@ChargeManager::onChargeSetCallback)
                .requireEvents(SdkEvent.Login.ordinal))
            add(CallbackEventHandler(SdkEvent.Charge.ordinal, this@ChargeManager::callCharge)
                .requireEvents(SdkEvent.ChargeSetCallback.ordinal))
            add(CallbackEventHandler(SdkEvent.ChargeRecoverySilent.ordinal, this@ChargeManager::callChargeRecoverySilent)
                .requireEvents(SdkEvent.ChargeSetCallback.ordinal, SdkEvent.ChargeCan.ordinal))
            add(
                CallbackEventHandler(SdkEvent.ChargeRecovery.ordinal, this@ChargeManager::callChargeRecovery)
                    .requireEvents(SdkEvent.ChargeSetCallback.ordinal)
            )
            add(CallbackEventHandler(SdkEvent.ChargeProducts.ordinal, this@ChargeManager::callChargeProducts)
                .requireEvents(SdkEvent.Init.ordinal))
            add(TypedEventHandler(SdkEvent.ChargeTransactions.ordinal, this@ChargeManager::onChargeTransactions))
            add(TypedEventHandler(SdkEvent.ChargeFinished.ordinal, this@ChargeManager::onChargeFinished))
        }

    /**
     * Does nothing once locales are loaded. It queries only when retryCount is 1 and productCache
     * has ids of type 0. A null event means the result only fills locales and is not posted
     * anywhere.
     */
    private fun initProductLocales() {
        if (localesInitialized) return
        logger.logDebugLazy { "initProductLocales start" }
        val productIds = productCache.getIdsByType(0)
        if (AppContext.retryCount == 1 && productIds.isNotEmpty()) {
            queryProducts(productIds, null)
        }
    }

    /**
     * enqueue registers the result handler and returns the id that queryProductDetails later
     * completes. Each returned product is cached with putLocale.
     */
    fun queryProducts(list: List<String>, event: Int?) {
        val callbackId = EventHub.queue.enqueue { _, productDetailsList: Map<String, PlatformProduct>?, _ ->
            if (productDetailsList != null) {
                for ((_, value) in productDetailsList) {
                    productCache.putLocale(value)
                }
                if (event == null) {
                    localesInitialized = true
                }
            }
            // The result is forwarded even when it is null, so whoever waits on event always gets
            // an answer.
            if (event != null) {
                EventHub.send(event, productDetailsList, true)
            }
        }
        dbHelper.queryProductDetails(list, callbackId)
    }

    private fun onChargeSetCallback(
        event: Int, callback: (Int, String, Foocats_DataCharge?) -> Unit, context: EventHandlerContext
    ) {
        val appContext = AppContext;
        // If the tracker is not ready, it returns before the callback is stored or billing is
        // connected.
        if (!appContext.tracker.isReady()) {
            logger.logDebugLazy { "don't start because login fail" }
            return
        }
        appContext.reportCallback.value = callback
        dbHelper.connect()
        atomic(false)
        val typesHandler = ProductTypesHandler(this)
        // Once types arrive, they are cached and locale loading is tried again. The direct call
        // below may have run before any type-0 ids existed.
        typesHandler.fetch(Int.MAX_VALUE) { it ->
            if (!it.isNullOrEmpty()) {
                productCache.putTypes(it)
                initProductLocales()
            }
        }
        initProductLocales()
        transactionCache.start()
        // This observer only logs the end of each silent recovery.
        EventHub.register(SdkEvent.ChargeRecoverySilent.ordinal) { ret, msg, _: Any? ->
            logger.logDebugLazy { "observeStart,recovery silent finish,ret=$ret,msg=$msg" }
        }
    }

    private fun callCharge(event: Int, options: Foocats_ChargeOptions, context: EventHandlerContext) {
        // 0: charging not supported, 2: not ready yet, any other state: charge right away
        when (AppContext.retryCount) {
            0 -> {
                logger.logDebugLazy { "charge not support" }
                EventHub.postAll(event, 0, ResTextKey.ChargeNotSupport.ordinal)
            }

            // The order waits on a callback fired through dbHelper.onEvent. When it fires,
            // retryCount is checked again: if it is 1, the order proceeds, and any other value
            // reports ChargeNotSupport.
            2 -> {
                logger.logDebugLazy { "charge not ready" }
                val callbackId = context.queue.enqueue { _, _: Any?, _ ->
                    if (AppContext.retryCount == 1) {
                        AppSetup.showPopup()
                        ChargeHandler(this@ChargeManager).requestOrder(options)
                    } else {
                        EventHub.postAll(event, 0, ResTextKey.ChargeNotSupport.ordinal)
                    }
                }
                dbHelper.onEvent(callbackId)
            }

            else -> {
                AppSetup.showPopup()
                logger.logDebugLazy { "charge start" }
                val handler = ChargeHandler(this@ChargeManager);
                handler.requestOrder(options)
            }
        }
    }

    private fun callChargeRecovery(event: Int, data: Unit, context: EventHandlerContext) {
        // Unlike the silent variant, this refuses unless retryCount is 1.
        if (AppContext.retryCount != 1) {
            EventHub.postAll(event, 0, ResTextKey.ChargeNotSupport.ordinal)
            return
        }
        AppSetup.showPopup()
        logger.logDebugLazy { "chargeRecovery start" }
        // Passing event lets the purchase results be reported against the requesting event.
        dbHelper.queryPurchases(event)
    }

    private fun callChargeRecoverySilent(event: Int, data: Unit, context: EventHandlerContext) {
        logger.logDebugLazy { "callChargeRecoverySilent start" }
        // Runs no retryCount check, and no popup is shown.
        dbHelper.queryPurchases(event)
    }

    private fun callChargeProducts(event: Int, productIds: List<String>, context: EventHandlerContext) {
        if (AppContext.retryCount != 1) {
            logger.logDebugLazy { "callChargeProducts not ready" }
            EventHub.postAll(event, 0, ResTextKey.ChargeNotSupport.ordinal)
            return
        }
        val callbackId = context.queue.enqueue { _, productDetailsList: Map<String, PlatformProduct>?, _ ->
            logger.logDebugLazy { "callChargeProducts platformProducts=$productDetailsList" }
            // A null result is reported as ChargeProductFail on the ChargeProducts event.
            if (productDetailsList == null) {
                EventHub.postAll(
                    SdkEvent.ChargeProducts.ordinal, 0, ResTextKey.ChargeProductFail.ordinal
                )
                return@enqueue
            }
            // Maps every returned product by its key and caches its locale along the way.
            val allProducts = mutableMapOf<String, Foocats_DataChargeProduct>()
            for ((key, value) in productDetailsList) {
                productCache.putLocale(value)
                allProducts[key] = Foocats_DataChargeProduct(
                    value.id2,
                    value.money2,
                    value.num2,
                    value.currency2
                )
            }
            // The output follows the order of productIds. Unknown ids are skipped and repeated ids
            // repeat: a request for [a, b, a] with details only for a yields [a, a].
            val validProducts = mutableListOf<Foocats_DataChargeProduct>()
            for (productId in productIds) {
                val product = allProducts[productId]
                if (product != null) {
                    validProducts.add(product)
                }
            }
            EventHub.postAll(
                SdkEvent.ChargeProducts.ordinal,
                1,
                ResTextKey.Success.ordinal,
                validProducts
            )
        }
        logger.logDebugLazy { "callChargeProducts start" }
        dbHelper.queryProductDetails(productIds, callbackId)
    }

    private fun onChargeTransactions(
        event: Int, data: ChargeTransactionsData, context: EventHandlerContext
    ) {
        logger.logDebugLazy { "onChargeTransactions,data=$data" }
        context.queue.requireEvents(event)

        // With no transactions, success is posted to callEvent, if there is one, and nothing else
        // happens.
        if (data.trans.isEmpty()) {
            data.callEvent?.let { mEvent ->
                EventHub.postAll(
                    mEvent,
                    1,
                    ResTextKey.Success.ordinal,
                )
            }
            return
        }
        val productIds = mutableSetOf<String>()
        for (value in data.trans) {
            // A transaction whose orderId has no type in productCache is left without a state. It
            // stays in data.trans but can never be filtered.
            val type = productCache.getTypeById(value.orderId) ?: continue
            value.setState(type)
            if (value.isFinished) productIds.add(value.orderId)
        }
        // With nothing finished there is nothing to filter, so the transactions go straight to
        // callbackHandler.
        if (productIds.isEmpty()) {
            callbackHandler.handleTrans(data.trans, data.callEvent)
            return
        }
        // Receives the list that remains after filtering. If it is empty, plain success goes to
        // callEvent.
        val callbackId = context.queue.enqueue { _, transactions: List<Transaction>?, _ ->
            if (transactions.isNullOrEmpty()) {
                data.callEvent?.let { mEvent ->
                    EventHub.postAll(
                        mEvent,
                        1,
                        ResTextKey.Success.ordinal,
                    )
                }
            } else {
                callbackHandler.handleTrans(transactions, data.callEvent)
            }
        }
        val scheduler = chargeStore;
        // Drops finished transactions that were already stored as non-consumable
        val runner: () -> Unit = {
            val transactions = mutableListOf<Transaction>()
            for (value in data.trans) {
                if (!productIds.contains(value.orderId)) {
                    transactions.add(value)
                    continue
                }
                val cacheKey = CacheKeys.getTranKey(value)
                if (!MmkvStore.getInstance().contains(cacheKey)) {
                    logger.logDebugLazy { "onChargeTransactions,no filter-${value.key}" }
                    transactions.add(value)
                    continue
                }
                // A dropped transaction has execute() called on it instead of being passed on.
                value.execute()
                logger.logDebugLazy { "onChargeTransactions,filter nonConsumable-${value.key}" }
            }
            EventHub.send(callbackId, transactions)
        }
        // The filtered list reaches the callback above through EventHub.send with callbackId.
        scheduler.runNow(runner)
    }

    private fun onChargeFinished(event: Int, orderSn: String, context: EventHandlerContext) {
        logger.logDebugLazy { "onChargeFinished,order_sn=$orderSn" }
        context.queue.requireEvents(event)
        // The order is removed from transactionCache whether or not it is finished.
        val transaction = transactionCache.removeOrder(orderSn)
        if (transaction != null && transaction.isFinished) {
            logger.logDebugLazy { "onChargeFinished,set nonConsumable-${transaction.key}" }
            val cacheKey = CacheKeys.getTranKey(transaction)
            // Only finished transactions are marked. This key is what the runner in
            // onChargeTransactions checks, so a later report of the same finished transaction is
            // dropped.
            MmkvStore.getInstance().putBoolean(cacheKey, true)
        }
    }

    data class ChargeTransactionsData(
        val callEvent: Int?, val trans: List<Transaction>,
    ) {
        /**
         * Prints the transaction count rather than the list, which keeps the debug log lines
         * short.
         */
        override fun toString(): String {
            return "callEvent=$callEvent,trans=${trans.size}"
        }
    }
}
