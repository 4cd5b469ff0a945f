/*
 * Holds a required integer and two optional strings, rendered with the default Json instance as a
 * JsonElement or, from toString, as a JSON string.
 */
package com.f.a

import app.core.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Foocats_DataSocialFrom(
    val from: Int,
    val name: String? = null,
    val ext: String? = null,
): JsonConvertible {
    override fun toJsonElement(): JsonElement {
        val instance = this
        return Json.encodeToJsonElement(serializer(), instance)
    }

    override fun toString(): String {
        val instance = this
        return Json.encodeToString(instance)
    }
}
