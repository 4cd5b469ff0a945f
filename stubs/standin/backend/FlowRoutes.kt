/*
 * Stand-in for the SDK's backend, written for this project: the log endpoints (under /flowsdk/ and
 * /flowapp/). The SDK sends each log as GET <path>?x=<json>; the stand-in keeps the call in
 * SdkBackend.calls and answers ret 1 once the x parameter parses as a JSON object.
 */
package standin.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** The x parameter of a log call, parsed. */
fun Call.log(): JsonObject = Json.parseToJsonElement(param("x")).jsonObject

internal fun installFlowRoutes() {
    for (path in listOf("/flowsdk/", "/flowapp/")) {
        SdkBackend.route(path) { call -> JsonObject(mapOf("event" to (call.log()["event"] ?: call.log()["f"] ?: JsonObject(emptyMap())))) }
    }
}
