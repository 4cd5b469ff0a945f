/*
 * Holds four required strings and two optional location fields, and renders them with the default
 * Json instance, as a JsonElement for JsonConvertible or, from toString, as a JSON string.
 */
package com.f.a

import app.core.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Foocats_DataLogin(
    val uid: String,
    val sid: String,
    val displayName: String,
    val photoUrl: String,
): JsonConvertible {
    // Declared outside the constructor, so copy, equals and hashCode leave them out
    var country: String? = null
    var region: String? = null

    override fun toJsonElement(): JsonElement {
        val instance = this
        return Json.encodeToJsonElement(serializer(), instance)
    }

    override fun toString(): String {
        val instance = this
        return Json.encodeToString(instance)
    }
}
