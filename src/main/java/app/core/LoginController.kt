/*
 * Runs a device-based login. It reads or creates a stored device uid, fills the auth store,
 * reports the login, then fetches a token through a counted callback on the event queue. Each
 * LoginRequest outcome is sent to that callback's id: a null response retries after 3 seconds, a
 * Throwable payload also retries, a changed uid drops the callback, and an AuthUser triggers
 * profile binding. An atomic flag shared by the callback and the request path lets success be
 * reported at most once from the token path.
 */
package app.core

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

internal class LoginController(private val manager: SessionManager) {

    companion object {
        private val logger = Logger<LoginController>()
    }

    /**
     * 內部登錄流程
     */
    fun login(interactive: Boolean) {
        logger.logDebugLazy { "login start" }

        val user = resolveDeviceId()
        val uid = user.first
        AppContext.authStore.apply {
            this.uid = uid
            token = manager.buildUserKey(uid)
            // The expiry pair holds the uid's stored or creation timestamp together with true.
            expiry = user.second to true
        }
        // Becomes the callback flag in requestUserToken, so success is reported there only when it
        // was held back here.
        var shouldReset = false
        // When the region must be known first, login success or failure is reported later in the
        // token flow instead of now.
        if (!AppContext.useRegion().value) {
            manager.notifyLoginSuccess()
        } else {
            shouldReset = true
        }

        // The last argument is true only when the uid was newly generated.
        manager.reportLogin("device", "device", user.third)
        requestUserToken(uid, shouldReset, interactive)
    }

    /**
     * 解析或生成設備 ID
     */
    private fun resolveDeviceId(): Triple<String, Long, Boolean> {
        // The stored value has the form "timestamp^uid". For example, "123^d:abc" gives ("d:abc",
        // 123, false); with limit 2 the uid may itself contain "^". A timestamp that cannot be
        // parsed falls back to the current time, and a malformed value is replaced by a new uid.
        val savedUid = MmkvStore.getInstance().getString("device_uid")
        if (!savedUid.isNullOrEmpty()) {
            val parts = savedUid.split("^", limit = 2)
            if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                val timestamp = parts[0].toLongOrNull() ?: CryptoUtils.getCurrentTimeMillis()
                return Triple(parts[1], timestamp, false)
            }
        }
        // 生成新設備ID
        val uid = "d:${AppContext.appConfig.appId}_${randomAlphanumeric(30)}"
        val timestamp = CryptoUtils.getCurrentTimeMillis()
        MmkvStore.getInstance()
            .putString("device_uid", "$timestamp^$uid", true)
        return Triple(uid, timestamp, true)
    }

    /**
     * 請求用戶 Token
     */
    private fun requestUserToken(
        userId: String,
        shouldCallback: Boolean,
        interactive: Boolean,
    ) {
        logger.logDebugLazy { "requestUserToken start" }
        // The flag is atomic because it is read and cleared both in request callbacks and in the
        // queue callback.
        val callback = atomic(shouldCallback)
        // Counts callback invocations so that only every fifth failure is reported.
        var times = 0
        // 僅在需要回調且為交互登錄時只消費一次
        val counter = if (shouldCallback && interactive) 1 else Int.MAX_VALUE

        // The callback is registered before the first request so the id exists when results are
        // sent to it. With a counter of Int.MAX_VALUE, it can keep receiving retries.
        val idleEvent = EventBus.queue().addFunctionCounted<Any>(counter) { event, data, ctx ->

            times++

            when (data) {
                // null means the stored uid changed mid-request. Listeners are dropped and the
                // login fails only if success has not been reported yet.
                null -> {
                    ctx.queue.clearEvent(event)
                    if (callback.value) {
                        manager.notifyLoginFail()
                    }
                }

                // 1 is the payload requestToken sends when the response is null.
                1 -> {
                    if (event != EventQueue.NONE) {
                        ThreadUtil.postDelayed(3.0.seconds) {
                            requestToken(userId, callback, event)
                        }
                    }
                }

                is Throwable -> {
                    // times % 5 == 1 is true for the 1st, 6th, 11th and later failures at that
                    // spacing.
                    if (times % 5 == 1) {
                        ErrorReporter.report(
                            SdkException(
                                "LoginCustomToken_fail",
                                "times=$times,${data.message}",
                                data
                            )
                        )
                    }
                    if (event != EventQueue.NONE) {
                        ThreadUtil.postDelayed(3.0.seconds) {
                            requestToken(userId, callback, event)
                        }
                    }
                }

                is AuthUser -> {
                    // The id's node is removed before binding, so later sends to this id reach no
                    // listener.
                    ctx.queue.clearEvent(event)
                    bindUser(data)
                }
            }
        }

        requestToken(userId, callback, idleEvent)
    }

    private fun requestToken(userId: String, callback: AtomicBoolean, idleEvent: Int) {
        LoginRequest().request(userId, 1) { resp ->
            if (resp == null) {
                EventBus.send(idleEvent, 1, true)
                return@request
            }
            if (userId != AppContext.authStore.uid) {
                EventBus.send(idleEvent, null, true)
                return@request
            }

            AppContext.authStore.let {
                // Region and country are filled only when empty, so the first response that
                // carries them is kept.
                if (it.region.isNullOrEmpty()) {
                    it.region = resp.displayName
                    it.country = resp.countryCode
                }
            }

            // The flag is cleared so success is reported at most once across retries.
            if (callback.value) {
                manager.notifyLoginSuccess()
                callback.value = false
            }

            // The token is handed on together with the callback id.
            manager.loginManager.onLoginSuccess(resp.token, idleEvent)
        }
    }

    /**
     * 補全用戶資訊並註冊監聽
     */
    private fun bindUser(user: AuthUser) {
        val uid = AuthStateStore.buildKey(user.getUid())
        val userInfo = manager.parseDisplayName(user.getDisplayName())
        var modifyInfo = false
        if (userInfo.userRegion.isNullOrEmpty()) {
            modifyInfo = true
            AppContext.authStore.let {
                userInfo.userRegion = it.region
                userInfo.mCountry = it.country
            }
        }
        if (userInfo.userLoginType.isNullOrEmpty()) {
            modifyInfo = true
            userInfo.userLoginType = "device"
        }

        // The display name is written back only when region, country or login type had to be
        // filled in.
        if (modifyInfo) {
            manager.updateDisplayName(userInfo)
        }

        AppContext.authStore.let {
            it.nickname = userInfo.originalName
            it.headUrl = user.getPhotoUrl()
        }

        // A one-shot callback id is passed to refreshIdToken, and the string it receives is used
        // as the token for the user info request under the built key.
        user.refreshIdToken(EventBus.queue().addFunction<String> { _, s, _ ->
            UserInfoRequest(manager).requestUserInfo(uid, s, false)
        })
    }

}
