/*
 * Answers the SDK's social events: it fetches invite data and sends invites, reports invite
 * counts, reads the attribution channel and triggers social rewards. Each handler is registered in
 * interceptors against an SdkEvent ordinal, and all but the conversion handler list Login as a
 * required event. Each server reply from RequestSigner.send is checked, then passed through
 * sendResult to a callback from ctx.bus.enqueue. That callback posts status 1 with Success or
 * status 0 with Fail.
 */
package app.core

import com.f.a.Foocats_DataSocialFrom

class SocialInviteHandler : HandlerProvider {
    private val client = InviteClient(this)
    private val store = SocialRewards()
    private val invitesCache = LinkedHashMap<String, Pair<Long, Int>>()

    override val interceptors: List<EventHandler<*, *>> get() = listOf(
        TypedEventHandler<AttributionData>(SdkEvent.AFConversion.ordinal, ::onAFConversion),
        CallbackEventHandler<SocialInviteInfo>(SdkEvent.SocialInvite.ordinal, ::callSocialInvite).requireEvents(SdkEvent.Login.ordinal),
        CallbackEventHandler<String?>(SdkEvent.SocialInviteCount.ordinal, ::callSocialInviteCount).requireEvents(SdkEvent.Login.ordinal),
        CallbackEventHandler<Unit>(SdkEvent.SocialFrom.ordinal, ::callSocialFrom).requireEvents(SdkEvent.Login.ordinal, SdkEvent.AFConversion.ordinal),
        TypedEventHandler<Any?>(SdkEvent.SocialInviteReward.ordinal, ::onSocialInviteReward).requireEvents(SdkEvent.Login.ordinal),
    )

    /**
     * Only a successful attribution with a non-zero channel type binds the social rewards store.
     */
    private fun onAFConversion(id: Int, data: AttributionData, ctx: EventContext) {
        if (data.success && data.channelType != 0) {
            store.bindSocial()
        }
    }

    /**
     * Works in two hops. The server first returns a pair of strings, then the enqueued callback
     * sends the invite with that pair, and a second callback turns the send result into the final
     * post.
     */
    private fun callSocialInvite(id: Int, data: SocialInviteInfo, ctx: EventContext) {
        SdkContext.tracker.log("invite", mapOf("tab_a" to data.type, "tab_b" to data.name))
        val cb = ctx.bus.enqueue<Pair<String,String>?> ctx@{ _, pair, _ ->
            if (pair == null) {
                postAll(id, 0, ResTextKey.Fail.ordinal)
                return@ctx
            }
            val cb = bus.enqueue<Int> { _, result, _ ->
                if (result != 1) {
                    postAll(id, 0, ResTextKey.Fail.ordinal)
                    return@enqueue
                }
                postAll(id, 1, ResTextKey.Success.ordinal)
            }
            if (data.type == "fb") {
                client.sendFbInvite(pair.first, pair.second, cb)
            } else {
                client.sendInvite(pair.first, pair.second, cb)
            }
        }

        val path = "/sdk/user/inviteInfo"
        val request = HubRequest("POST", SdkContext.apiUrl(path))
        val params = mapOf("type" to data.type, "name" to data.name, "ext" to data.ext)
        RequestSigner.send(request, params, 4) { e, d, _ ->
            if (e != null) {
                sendResult(cb, null)
                return@send
            }

            try {
                // A missing response or body throws here and is caught below, so the caller still
                // gets Fail.
                val jsonObject = d!!.jsonBody!!
                val content = JsonUtils.getObject(jsonObject, "content")
                    ?: throw SdkException("${path}_error", "content empty")
                val inviteInfo = JsonUtils.getString(content, "data")
                if (inviteInfo.isNullOrEmpty()) {
                    throw SdkException("${path}_error", "content[data] empty")
                }
                // data is "<first>_^<second>"
                val parts = inviteInfo.split("_^", limit = 2)
                if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
                    throw SdkException("${path}_error", "content[data] invalid=$inviteInfo")
                }
                sendResult(cb, Pair(parts[0], parts[1]))
            } catch (err: Throwable) {
                ErrorReporter.reportException(err)
                sendResult(cb, null)
            }
        }
    }

    private fun callSocialInviteCount(id: Int, data: String?, ctx: EventContext) {
        // Null and empty requests share the "default" cache entry and are sent under that name.
        val type = if (data.isNullOrEmpty()) "default" else data
        val entry = invitesCache[type]
        // a cached count is reused for 10 seconds
        if (entry != null && Clock.currentTimeMillis() - entry.first < (10 * 1000)) {
            postAll(id, 1, ResTextKey.Success.ordinal, entry.second)
            return
        }
        val cb = ctx.bus.enqueue<Pair<Long, Int>?> ctx@{ _, pair, _ ->
            if (pair == null) {
                postAll(id, 0, ResTextKey.Fail.ordinal)
                return@ctx
            }
            // Only validated counts are cached, so a failed fetch leaves any older entry in place.
            invitesCache[type] = pair
            postAll(id, 1, ResTextKey.Success.ordinal, pair.second)
        }

        val path = "/sdk/user/getInvites"
        val request = HubRequest("POST", SdkContext.apiUrl(path))
        val params = mapOf("name" to type)
        RequestSigner.send(request, params, 6) { e, d, sent ->
            if (e != null) {
                sendResult(cb, null)
                return@send
            }

            try {
                val jsonObject = d!!.jsonBody!!
                val content = JsonUtils.getObject(jsonObject, "content")
                    ?: throw SdkException("${path}_error", "content empty")
                val inviteInfo = JsonUtils.getString(content, "data")
                if (inviteInfo.isNullOrEmpty()) {
                    throw SdkException("${path}_error", "content[data] empty")
                }
                // data holds uid, count and the request time
                val parts = RequestSigner.parseList(inviteInfo)
                if (parts.size != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
                    throw SdkException("${path}_error", "content[data] invalid=$inviteInfo")
                }
                // The count is rejected unless it belongs to the current user and its time matches
                // the "time" value recorded for this request in sent.
                if (SdkContext.user.userId != parts[0]) {
                    throw SdkException("${path}_error", "content[data]uid invalid=$inviteInfo")
                }
                if (sent["time"] != parts[2]) {
                    throw SdkException("${path}_error", "content[data]time invalid=$inviteInfo")
                }
                val num = parts[1].toIntOrNull()
                    ?: throw SdkException("${path}_error", "content[data]num invalid=$inviteInfo")
                sendResult(cb, Pair(Clock.currentTimeMillis(), num))
            } catch (err: Throwable) {
                ErrorReporter.reportException(err)
                sendResult(cb, null)
            }
        }
    }
    private fun callSocialFrom(id: Int, data: Unit, ctx: EventContext) {
        // Assumes attribution has been set; a null value throws here instead of posting Fail.
        val appsflyerData = SdkContext.attribution.value!!
        if (!appsflyerData.success) {
            postAll(id, 0, ResTextKey.Fail.ordinal)
            return
        }

        // Channel "invite" maps to 1 and "share" to 2. Any other channel is posted as a success
        // that carries only 0.
        val from = when (appsflyerData.channelName) {
            "invite" -> 1
            "share" -> 2
            else -> 0
        }
        if (from == 0) {
            postAll(id, 1, ResTextKey.Success.ordinal, Foocats_DataSocialFrom(from))
            return
        }
        // The inviter uid is taken after the first '+': "x+123" gives "123", "x+1+2" gives "1+2",
        // and no '+' gives an empty uid.
        val value = appsflyerData.campaignValue.split('+', limit = 2)
        val uid = if (value.size == 2) {
            value[1]
        } else {
            ""
        }
        postAll(id, 1, ResTextKey.Success.ordinal, Foocats_DataSocialFrom(from, uid, appsflyerData.mediaSourceValue))
    }
    private fun onSocialInviteReward(id: Int, data: Any?, ctx: EventContext) {
        val appsflyerData = SdkContext.attribution.value
        // Without a successful attribution of channel type 1, nothing is posted and no reward
        // runs.
        if (appsflyerData == null || !appsflyerData.success || appsflyerData.channelType != 1) {
            return
        }
        store.inviteReward()
    }
}
