package app.core

/**
 * The names the payment files call, each joined to the member that does the work.
 */

typealias ProductList = ProductTypeRegistry
typealias PauseMode = RetryCycleState

fun ProductTypeRegistry.putProductType(id: String, type: Int) = putType(id, type)
fun ProductTypeRegistry.typeOf(id: String) = getTypeById(id)
fun ProductTypeRegistry.updateProductType(id: String, type: Int) = putType(id, type)

val PlatformProduct.id2 get() = id
val PlatformProduct.name2 get() = name
val PlatformProduct.money2 get() = money
val PlatformProduct.num2 get() = num
val PlatformProduct.currency2 get() = currency
val PlatformProduct.platformData2 get() = platformData

fun BillingManager.purchase(product: PlatformProduct, orderSn: String?) = launchPurchase(product, orderSn)
fun BillingManager.orderParam() = code
fun BillingManager.pathKey() = code

fun ChargeNotifier.record(tran: Transaction, result: ChargeVerifyHandler.VerifyResult, shouldRecord: Boolean) =
    recordCharge(tran, result, shouldRecord)
fun ChargeNotifier.recordPending(tran: Transaction, result: ChargeVerifyHandler.VerifyResult) = notifyCharge(tran, result)

/** Billing state: 0 = not supported or disconnected, 1 = ready, 2 = not ready yet. */
val AppContext.retryCount get() = ApiEndpoints.retryCount
fun AppContext.updateBillingState(fn: () -> Int) = ApiEndpoints.setRetryCountProvider(fn)
val AppContext.reportCallback get() = ApiEndpoints.reportCallback

/** The logged-in SDK user; the region chosen for the user, else the app's default one. */
fun AppContext.account() = ApiEndpoints.tracker
fun AppContext.settings() = ApiEndpoints.tracker
fun AppContext.device() = ApiEndpoints.service
val AppContext.defaults get() = ApiEndpoints.service
fun AuthStateStore.isReady() = isLoggedIn
fun AuthStateStore.userId() = userId.orEmpty()
fun AuthStateStore.accountId() = userId
fun AuthStateStore.selectedCountry() = region
fun AppConfig.country() = countryCode
val AppConfig.fallbackKey get() = countryCode

operator fun LogReporter.set(event: String, data: Map<String, Any?>) = logEvent(event, data)
fun ApiEndpoints.buildOrderUrl(orderSn: String, path: String) = buildUrlForOrder(orderSn, path)
