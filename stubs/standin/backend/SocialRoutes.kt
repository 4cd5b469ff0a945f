/*
 * Stand-in for the SDK's backend, written for this project: the invite endpoints the social jobs
 * call (/sdk/user/inviteInfo, getInvites, bind, validInvite), answered from the request.
 * An invite link carries AppsFlyer's pid=invite and c=<code>+<name> (code: the inviter's invite
 * code, made from the uid in the request's token); a bind from an invited install is recorded
 * under its campaign, and getInvites counts the binds recorded for the caller's code and name.
 */
package standin.backend

import app.core.CryptoUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList

/** The invites the stand-in has recorded. */
object SocialBackend {
    /** One bind: the fields of /sdk/user/bind's data and the type sent. */
    data class Bind(val campaign: String, val afSub1: String, val mediaSource: String, val id: String, val type: String)

    val binds = CopyOnWriteArrayList<Bind>()
    /** The ids /sdk/user/validInvite was called for. */
    val validInvites = CopyOnWriteArrayList<String>()

    /** The invite code of a user: a short hash of the uid. */
    fun inviteCode(uid: String): String = CryptoUtils.md5String(uid).take(10)

    /** The campaign an invite of [uid] named [name] carries. */
    fun campaign(uid: String, name: String): String = "${inviteCode(uid)}+$name"
}

/** The middle part of an encryptAes value ("v1" + AES("<signature>_^<data>_^<time>")). */
private fun decrypted(value: String): String {
    val plain = if (value.length > 2) CryptoUtils.decryptAes(value.substring(2)) else null
    if (plain == null || !plain.contains("_^")) throw Refused("bad data")
    return plain.substringAfter("_^").substringBeforeLast("_^")
}

/**
 * The caller's uid, from its token: the SDK's own "x:" + encryptAes("<uid>&<salt>"), or the
 * session token "s:<uid>:<time>" /sdk/user/info hands out (UserRoutes.kt).
 */
private fun uidOf(call: Call): String {
    val token = call.param("token")
    return when {
        token.startsWith("x:") -> decrypted(token.substring(2)).substringBeforeLast('&')
        token.startsWith("s:") -> token.substring(2).substringBeforeLast(':')
        else -> throw Refused("bad token")
    }
}

private fun data(value: String) = JsonObject(mapOf("data" to JsonPrimitive(value)))

internal fun installSocialRoutes() {
    SdkBackend.route("/sdk/user/inviteInfo") { call ->
        val uid = uidOf(call)
        val name = call.param("name")
        val ext = call.params["ext"]
        val query = mutableListOf("pid" to "invite", "c" to SocialBackend.campaign(uid, name), "af_channel" to call.param("type"))
        if (ext != null) query.add("af_sub1" to ext)
        val link = "https://${call.host}/invite?" + query.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        data("${link}_^Join me in the game! Invite code ${SocialBackend.inviteCode(uid)}")
    }
    SdkBackend.route("/sdk/user/getInvites") { call ->
        val uid = uidOf(call)
        val campaign = SocialBackend.campaign(uid, call.param("name"))
        val count = SocialBackend.binds.count { it.campaign == campaign && it.mediaSource == "invite" }
        data(CryptoUtils.encryptAes("$uid,$count,${call.param("time")}") ?: throw Refused("encrypt failed"))
    }
    SdkBackend.route("/sdk/user/bind") { call ->
        val fields = decrypted(call.param("data")).split(',')
        if (fields.size != 4) throw Refused("bad data")
        val bind = SocialBackend.Bind(fields[0], fields[1], fields[2], fields[3], call.param("type"))
        if (SocialBackend.binds.none { it.id == bind.id }) SocialBackend.binds.add(bind)
        JsonObject(emptyMap())
    }
    SdkBackend.route("/sdk/user/validInvite") { call ->
        SocialBackend.validInvites.add(decrypted(call.param("data")))
        JsonObject(emptyMap())
    }
}
