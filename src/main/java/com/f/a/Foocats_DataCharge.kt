/*
 * A serializable charge record that converts itself with kotlinx.serialization. toJsonElement
 * returns a JSON tree for JsonConvertible callers, and toString returns the encoded JSON text
 * instead of the usual data-class form.
 */
package com.f.a

import app.core.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Foocats_DataCharge(
    val orderSn: String,
    val consume_ext: String,
    val productId: String,
    val productType: Int,
    val expires: Long,
    val is_effect: Boolean
) : JsonConvertible {

    override fun toJsonElement(): JsonElement {
        return Json.encodeToJsonElement(serializer(), this)
    }

    override fun toString(): String {
        return Json.encodeToString(this)
    }
}
