/*
 * Starts a purchase for one product id by chaining asynchronous steps through EventBus callback
 * ids, each registered before the request that answers it. First the manager queries product
 * details. On a match, the order details are cached and either bought at once (empty ext) or after
 * a signed server request returns an order id and product type. Every failure posts a Charge event
 * with a ResTextKey reason. Success stores the product type and calls dbHelper.purchase with the
 * order id.
 */
package app.core

import com.f.a.Foocats_ChargeOptions
import kotlinx.serialization.json.JsonObject

class ChargeHandler(private val manager: ChargeManager) {

    companion object {
        private val logger: Logger = Logger(ChargeHandler::class)
    }

    /**
     * Computed once per handler; it is the parameter name under which dbHelper.orderParam() is
     * sent.
     */
    private val tag: String = decodeString(Config.encodedSignature)

    fun requestOrder(options: Foocats_ChargeOptions) {
        val productId: String = options.productId
        val ext: String? = options.ext
        // 回调要先注册，再发起商品查询
        val callbackId: Int = EventBus.instance.register { _, result: Map<String, PlatformProduct>?, _ ->
            if (result == null) {
                logger.logWarningLazy { "handle,no product=$productId" }
                EventBus.postAll(SdkEvent.Charge.ordinal, 0, ResTextKey.ChargeProductFail.ordinal)
                return@register
            }
            val product: PlatformProduct? = result[productId]
            if (product != null) {
                submitOrder(product, ext)
            } else {
                // A null result map is reported as ChargeProductFail, but a map lacking this id is
                // reported as ChargeProductError.
                logger.logWarningLazy { "handle,no product=$productId" }
                EventBus.postAll(SdkEvent.Charge.ordinal, 0, ResTextKey.ChargeProductError.ordinal)
            }

        }
        // The query carries callbackId, so the callback above must already be registered when this
        // runs.
        manager.queryProducts(listOf(productId), callbackId)
    }

    private fun submitOrder(product: PlatformProduct, ext: String?) {
        logger.logDebugLazy { "requestOrder start" }
        // Written before the ext branch, so the entry stays cached even if the order request
        // fails; a null ext is stored as "".
        ApiEndpoints.instance.cache["js_order"] = mapOf(
            "product_id" to product.id2,
            "ext" to (ext ?: ""),
            "money" to product.money2,
            "currency" to product.currency2,
        )
        // 下订单时如果ext参数是空的，那么就不用请求订单号了
        if (ext.isNullOrEmpty()) {
            // With null or empty ext, no server order id is requested and purchase receives null.
            manager.dbHelper.purchase(product, null)
            return
        }
        val callbackId: Int = EventBus.instance.register { _, result: Pair<String?, Int>?, _ ->
            if (result == null) {
                logger.logWarningLazy { "requestOrder,fail" }
                EventBus.postAll(SdkEvent.Charge.ordinal, 0, ResTextKey.ChargeOrderFail.ordinal)
                return@register
            }
            // The product type is recorded under id2 before purchasing, so it is available once
            // the purchase runs.
            manager.productCache.putProductType(product.id2, result.second)
            manager.dbHelper.purchase(product, result.first)
        }
        RequestSigner.send(
            HttpRequest("POST", ApiEndpoints.instance.buildUrl("/sdk/api/request")),
            mapOf(
                "money" to product.num2,
                "currency" to product.currency2,
                "product_name" to product.name2,
                "product_id" to product.id2,
                tag to manager.dbHelper.orderParam(),
                "ext" to ext
            ),
            7
        ) { error: AppError?, response: BaseResponse?, requestMap: Map<String, Any?> ->
            if (error != null) {
                // Any transport error becomes a null result, which the callback reports as
                // ChargeOrderFail.
                EventBus.send(callbackId, null)
                return@send
            }
            try {
                // A missing response or body throws NullPointerException, which the catch below
                // turns into a null result.
                val json: JsonObject = response!!.jsonBody!!
                val contentJson: JsonObject = JsonUtils.getObject(json, "content")
                    ?: throw Exception("content empty")
                val data: String = JsonUtils.getString(contentJson, "data")
                    ?: throw Exception("content[data] empty")
                // data 拆分后依次为订单号、商品类型、请求时间
                val parts: List<String> = RequestSigner.parseList(data)
                if (parts.size < 3) {
                    throw Exception("content[data] invalid=$data")
                }
                val orderId: String = parts[0]
                val productType: Int = parts[1].toIntOrNull()
                    ?: throw Exception("content[data]productType invalid=$data")
                // If requestMap has no "time" entry, this check always fails. Example: parts
                // ["A1","2","1700"] with time "1700" yields Pair("A1", 2).
                if (parts[2] != requestMap["time"]) {
                    throw Exception("content[data]time invalid=$data")
                }
                EventBus.send(callbackId, Pair(orderId, productType))
            } catch (e: Throwable) {
                // SdkException is reported as is; anything else is wrapped with a fixed name and
                // its message, or "" if it has none.
                if (e is SdkException) {
                    ErrorReporter.reportException(e)
                } else {
                    ErrorReporter.reportException(
                        SdkException(
                            "HandlerCharge_requestOrder_error",
                            e.message ?: ""
                        )
                    )
                }
                EventBus.send(callbackId, null)
            }
        }
    }
}
