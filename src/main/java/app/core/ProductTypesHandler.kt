/*
 * Fetches product id to type mappings with a signed POST to /sdk/api/product. It delivers the
 * result by sending an event to a callback that was registered first.
 */
package app.core

import io.github.aakira.napier.Napier
import kotlinx.serialization.json.JsonObject

internal class ProductTypesHandler(private val manager: ChargeManager) {
    fun fetch(
        tries: Int,
        fn: (map: Map<String, Int>?) -> Unit
    ) {
        // The callback is registered before the request is sent so its id can be passed to the
        // response handler. Every outcome reaches fn through EventHub.send with this id.
        val id = EventHub.bus.addFunction { _, map: Map<String, Int>?, _ ->
            fn(map)
        }
        RequestSigner.send(
            HttpRequest(
                method = "POST",
                url = ApiEndpoints.instance.buildUrl("/sdk/api/product"),
                tries = tries,
            ), emptyMap(), 0
        ) { error, response, map ->
            if (error != null) {
                //null代表失败
                EventHub.send(
                    id,
                    null
                )
                return@send
            }
            // On success the response and its JSON body are asserted to be non-null.
            val jsonObject = response!!.jsonBody!!
            val array = JsonUtils.getArray(jsonObject, "content")
            if (array == null) {
                ErrorReporter.reportException(SdkException("HandlerProductTypes_fail", "content empty"),)
                EventHub.send(
                    id,
                    null
                )
                return@send
            }
            val map1 = mutableMapOf<String, Int>()
            // Entries that are not objects, or that lack "id" or "type", are skipped. For example,
            // [{"id":"a","type":2},{"id":"b"}] gives {a=2}.
            array.forEach { element ->
                (element as? JsonObject)?.let { json ->
                    val key = JsonUtils.getString(json, "id")
                    val value = JsonUtils.getLong(json, "type")
                    if (key != null && value != null) {
                        map1[key] = value.toInt()
                    }
                }
            }
            Napier.d(tag = ProductTypesHandler::class.simpleName){"request,map1=$map1"}
            // An empty map is sent as null, so fn gets null both on failure and when no entries
            // are usable.
            EventHub.send(
                id, map1.ifEmpty { null },

                )
        }
    }
}
