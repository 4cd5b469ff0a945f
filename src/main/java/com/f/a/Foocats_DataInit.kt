/*
 * Carries six string fields and three boolean flags and renders them as JSON through the generated
 * serializer.
 */
package com.f.a

import app.core.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Foocats_DataInit(
    val os: String,
    val did: String,
    val appv: String,
    val pkgv: String,
    val sdkv: String,
    val login_types: String,
    val debug: Boolean,
    val screen: Boolean,
    val cki: Boolean
) : JsonConvertible {
    override fun toJsonElement(): JsonElement {
        return Json.encodeToJsonElement(serializer(), this)
    }

    /**
     * Replaces the data class default, so printing an instance gives JSON whose keys match the
     * property names, login_types included.
     */
    override fun toString(): String {
        return Json.encodeToString(this)
    }
}
