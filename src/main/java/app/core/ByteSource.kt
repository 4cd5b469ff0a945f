/*
 * Read-only indexed byte view with a size and index range; toJson parses its string form.
 */
package app.core

import kotlinx.serialization.json.JsonObject

interface ByteSource {
    fun byteAt(index: Int): Byte
    fun size(): Int
    fun isEmpty(): Boolean = size() == 0
    fun toJson(): JsonObject? = toString().parseJsonObject()
    operator fun get(index: Int): Byte
    fun range(): IntRange
    override fun toString(): String
}
