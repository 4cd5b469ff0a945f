/*
 * Lenient conversions between kotlinx.serialization JSON elements and Kotlin values. The primitive
 * readers turn quoted strings and bare literals into numbers, booleans or null. The JsonObject
 * getters build on them and return null when a key is missing or holds the wrong kind of element.
 * toJsonElement goes the other way, recursing through arrays, lists and maps.
 */
package app.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Objects and arrays come back as their JSON text, not as null.
 */
fun JsonElement.asStringOrNull(): String? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> content
    else -> toString()
}

/**
 * Quoted text is parsed as a number, so "1.5" gives 1.5, while a bare true or false maps to 1.0 or
 * 0.0.
 */
fun JsonPrimitive.asDoubleOrNull(): Double? = if (isString) {
    content.toDoubleOrNull()
} else {
    when (content) {
        "null" -> null
        "true" -> 1.0
        "false" -> 0.0
        else -> content.toDoubleOrNull()
    }
}

/**
 * A bare 2.5 fails toLongOrNull and yields null.
 */
fun JsonPrimitive.asLongOrNull(): Long? = if (isString) {
    content.toLongOrNull()
} else {
    when (content) {
        "null" -> null
        "true" -> 1L
        "false" -> 0L
        else -> content.toLongOrNull()
    }
}

/**
 * Bare numbers with a dot become Double and others become Long, so 3 gives 3L and 3.0 gives 3.0.
 * An exponent form such as 1e3 has no dot and fails as a Long, giving null.
 */
fun JsonPrimitive.asAnyOrNull(): Any? = if (isString) {
    content
} else {
    when (content) {
        "null" -> null
        "true" -> true
        "false" -> false
        else -> if (content.contains('.')) {
            content.toDoubleOrNull()
        } else {
            content.toLongOrNull()
        }
    }
}

/**
 * Any non-empty quoted string counts as true, even "false", and bare numbers are true when
 * non-zero.
 */
fun JsonPrimitive.asBoolean(): Boolean? = if (isString) {
    content.isNotEmpty()
} else {
    when (content) {
        "null" -> null
        "true" -> true
        "false" -> false
        else -> content.toDoubleOrNull()?.let { it != 0.0 }
    }
}

fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Array<*> -> JsonArray(map { it.toJsonElement() })
    is List<*> -> JsonArray(map { it.toJsonElement() })
    is Map<*, *> -> JsonObject(buildMap {
        for (it in this@toJsonElement) {
            val element = it.value.toJsonElement()
            // Map entries whose value converts to JsonNull are dropped rather than written, and
            // keys are stringified with toString.
            if (element != JsonNull) put(it.key.toString(), element)
        }
    })

    is JsonConvertible -> toJsonElement()
    else -> JsonNull
}

fun JsonObject.getBoolean(key: String): Boolean? = (this[key] as? JsonPrimitive)?.asBoolean()

fun JsonObject.getBooleanOr(key: String, dft: Boolean): Boolean = getBoolean(key) ?: dft

fun JsonObject.getDouble(key: String): Double? = (this[key] as? JsonPrimitive)?.asDoubleOrNull()

fun JsonObject.getDoubleOr(key: String, dft: Double): Double = getDouble(key) ?: dft
fun JsonObject.getDoubleList(key: String): List<Double>? =
    getArray(key)?.mapNotNull { (it as? JsonPrimitive)?.asDoubleOrNull() }

fun JsonObject.getLong(key: String): Long? = (this[key] as? JsonPrimitive)?.asLongOrNull()

fun JsonObject.getLongOr(key: String, dft: Long): Long = getLong(key) ?: dft
fun JsonObject.getLongList(key: String): List<Long>? =
    getArray(key)?.mapNotNull { (it as? JsonPrimitive)?.asLongOrNull() }

fun JsonObject.getObject(key: String): JsonObject? = this[key] as? JsonObject

fun JsonObject.getString(key: String): String? = this[key]?.asStringOrNull()

fun JsonObject.getStringOr(key: String, dft: String): String = getString(key) ?: dft

fun JsonObject.getStringList(key: String): List<String>? =
    getArray(key)?.mapNotNull { it.asStringOrNull() }

fun JsonObject.getArray(key: String): JsonArray? = this[key] as? JsonArray
