/*
 * Lets a type supply its kotlinx JsonElement form; lambdas can implement it.
 */
package app.core

import kotlinx.serialization.json.JsonElement

fun interface JsonConvertible {
    fun toJsonElement(): JsonElement
}
