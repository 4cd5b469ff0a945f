/*
 * Decodes JSON text or UTF-8 bytes into a JsonObject. The result is null on empty input or on any
 * decoding error, and errors are logged.
 */
package app.core

import io.github.aakira.napier.Napier
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

fun String.parseJsonObject(): JsonObject? {
    return try {
        Json.decodeFromString<JsonObject?>(this)
    }catch (e:Throwable){
        Napier.e(throwable = e, tag = "asJsonObject"){
            "jsonDecode fail"
        }
        null
    }
}

fun ByteArray.parseJsonObject():JsonObject?{
    // An empty array returns null straight away, without decoding or logging.
    if(isEmpty())return null
    return this.decodeToString().parseJsonObject()
}
