/*
 * Stand-in for the SDK's backend, written for this project: the payment endpoints (/sdk/api/product,
 * /sdk/api/request, /sdk/api/response/..., /sdk/api/modNotify), answered from the request.
 * The stand-in keeps a small catalogue of product types, the orders it made and the orders the
 * client has notified as delivered. Encrypted answers use the project's own encoding
 * (app.core.CryptoUtils.encryptAes), which the SDK reads back with RequestSigner.parseList.
 */
package standin.backend

import app.core.CryptoUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** One order of the stand-in: made by /sdk/api/request, or at the first verification of a purchase without one. */
class PayOrder(val orderSn: String, val productId: String, val ext: String)

object PayBackend {
    /** Product types: 1 consumable, 2 non-consumable, 3 subscription. */
    const val CONSUMABLE = 1
    const val NON_CONSUMABLE = 2
    const val SUBSCRIPTION = 3

    /** The catalogue /sdk/api/product answers (product id -> type). */
    val products = mapOf("coins_100" to CONSUMABLE, "remove_ads" to NON_CONSUMABLE, "vip_month" to SUBSCRIPTION)

    /** Whether the game has a notify url: then the server delivers, else the client does (chargeFinish). */
    @Volatile
    var hasNotifyUrl = false

    /** The region orders without an order sn belong to (their verification is redirected there). */
    const val HOME_REGION = "sg"

    /** Orders by order sn. */
    val orders = ConcurrentHashMap<String, PayOrder>()

    /** Order sns the client reported through /sdk/api/modNotify. */
    val notified: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val tokenOrders = ConcurrentHashMap<String, String>()
    private val counter = AtomicInteger(1000)

    fun newOrder(region: String, productId: String, ext: String): PayOrder =
        PayOrder(region + counter.incrementAndGet(), productId, ext).also { orders[it.orderSn] = it }

    internal fun orderOfToken(token: String, productId: String): PayOrder =
        orders[tokenOrders.getOrPut(token) { newOrder(HOME_REGION, productId, "").orderSn }]!!

    /** Back to the default settings, with no orders. */
    fun reset() {
        hasNotifyUrl = false
        orders.clear()
        notified.clear()
        tokenOrders.clear()
    }
}

private fun encrypted(vararg parts: Any): JsonPrimitive =
    JsonPrimitive(CryptoUtils.encryptAes(parts.joinToString(",")) ?: throw Refused("encrypt failed"))

internal fun installPayRoutes() {
    SdkBackend.route("/sdk/api/product") { _ ->
        JsonArray(PayBackend.products.map { (id, type) ->
            JsonObject(mapOf("id" to JsonPrimitive(id), "type" to JsonPrimitive(type)))
        })
    }
    // An order for a catalogue product: data "orderSn,productType,time" with the request's time.
    SdkBackend.route("/sdk/api/request") { call ->
        val productId = call.param("product_id")
        val type = PayBackend.products[productId] ?: throw Refused("unknown product $productId")
        val order = PayBackend.newOrder(call.region.ifEmpty { PayBackend.HOME_REGION }, productId, call.params["ext"].orEmpty())
        JsonObject(mapOf("data" to encrypted(order.orderSn, type, call.param("time"))))
    }
    // Verification of a purchase, answered in the order's region (one redirect hop otherwise).
    SdkBackend.route("/sdk/api/response/") { call ->
        if (call.path.removePrefix("/sdk/api/response/").isEmpty()) throw Refused("not found")
        val productId = call.param("product_id")
        val token = call.param("purchase_token")
        val order = call.params["order_sn"]?.let { PayBackend.orders[it] ?: throw Refused("unknown order $it") }
            ?: PayBackend.orderOfToken(token, productId)
        val region = order.orderSn.take(2)
        if (call.region != region) return@route JsonObject(mapOf("redirect_api_region" to JsonPrimitive(region)))
        val type = PayBackend.products[productId]
        val time = call.param("time")
        val status = when {
            type == null || order.productId != productId || call.params["purchase_signature"].isNullOrEmpty() -> 0
            PayBackend.hasNotifyUrl || order.orderSn in PayBackend.notified -> 1
            else -> 2
        }
        val data = if (type == PayBackend.SUBSCRIPTION) {
            encrypted(type, status, time, time.toLong() + 30 * 24 * 3600, 1)
        } else {
            encrypted(type ?: 0, status, time)
        }
        JsonObject(mapOf(
            "data" to data,
            "has_notify_url" to JsonPrimitive(PayBackend.hasNotifyUrl),
            "ext" to JsonPrimitive(order.ext),
            "order_sn" to JsonPrimitive(order.orderSn),
        ))
    }
    // The client reports an order delivered; asked at the order's region.
    SdkBackend.route("/sdk/api/modNotify") { call ->
        val orderSn = call.param("order_sn")
        if (!PayBackend.orders.containsKey(orderSn) || call.region != orderSn.take(2)) throw Refused("unknown order $orderSn")
        PayBackend.notified.add(orderSn)
        JsonObject(mapOf("order_sn" to JsonPrimitive(orderSn)))
    }
}
