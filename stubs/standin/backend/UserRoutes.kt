/*
 * Stand-in for the SDK's backend, written for this project: the account endpoints the login job
 * calls (/sdk/user/login, /sdk/user/info), answered from the request.
 * - /sdk/user/login: the device uid in; out a Firebase custom token for that uid (JWT-shaped,
 *   unsigned, payload {"uid":...}, as the Firebase Auth stand-in reads it), the API region and the
 *   country.
 * - /sdk/user/info: the Firebase ID token in; out the region and country, a new session token for
 *   the ID token's user, the notice (when a test set one) and data = the integrity answer
 *   "<request time>,<status>" in the SDK's own AES format, status 1 only when the request's
 *   signature verifies against its app's key (SdkBackend.apps), else 0.
 * The region is the one of the host the request reached, "sg" on the plain host; the country is
 * the region's ("SG" for sg, "US" for us).
 */
package standin.backend

import app.core.CryptoUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Base64

/** The notice /sdk/user/info hands out (none when null). */
object UserNotice {
    @Volatile
    var text: String? = null
}

private fun b64(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

/** A custom token naming [uid], shaped header.payload.sig as Firebase custom tokens are. */
fun customToken(uid: String): String =
    b64("""{"alg":"none","typ":"JWT"}""") + "." + b64(JsonObject(mapOf("uid" to JsonPrimitive(uid))).toString()) + "."

/** The "sub" (user id) of a JWT-shaped ID token, or null when it does not parse. */
private fun subjectOf(idToken: String): String? = try {
    val payload = String(Base64.getUrlDecoder().decode(idToken.split('.')[1]))
    Json.parseToJsonElement(payload).jsonObject["sub"]?.jsonPrimitive?.contentOrNull
} catch (e: Exception) {
    null
}

private fun regionOf(call: Call) = call.region.ifEmpty { "sg" }

internal fun installUserRoutes() {
    SdkBackend.route("/sdk/user/login") { call ->
        val uid = call.param("uid")
        if (!uid.startsWith("d:")) throw Refused("not a device uid")
        buildJsonObject {
            put("token", JsonPrimitive(customToken(uid)))
            put("api_region", JsonPrimitive(regionOf(call)))
            put("country", JsonPrimitive(regionOf(call).uppercase()))
        }
    }
    SdkBackend.route("/sdk/user/info") { call ->
        val user = call.params["id_token"]?.let { subjectOf(it) }
        buildJsonObject {
            put("api_region", JsonPrimitive(regionOf(call)))
            put("country", JsonPrimitive(regionOf(call).uppercase()))
            if (user != null) put("token", JsonPrimitive("s:$user:${call.param("time")}"))
            UserNotice.text?.let { put("notice", JsonPrimitive(it)) }
            // The integrity answer: status 1 only for a request signed with its app's key.
            put("data", JsonPrimitive(CryptoUtils.encryptAes("${call.param("time")},${if (call.signed()) 1 else 0}")))
        }
    }
}
