/*
 * Holds one product as four string fields and renders it as JSON, either as a JsonElement for
 * JsonConvertible or as text from toString.
 */
package com.f.a

import app.core.JsonConvertible
import app.core.JsonUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable()
data class Foocats_DataChargeProduct(
    val productId: String,
    val money: String,
    val num: String,
    val currency: String
) : JsonConvertible {
    companion object {
        /**
         * JvmStatic lets Java call encode on the class itself; the result is the text of the
         * element that JsonUtils builds from the list.
         */
        @JvmStatic
        fun encode(list: List<Foocats_DataChargeProduct>): String {
            return JsonUtils.toJsonElement(list).toString()
        }
    }

    override fun toJsonElement(): JsonElement {
        return Json.encodeToJsonElement(serializer(), this)
    }

    override fun toString(): String {
        return Json.encodeToString(this)
    }
}
