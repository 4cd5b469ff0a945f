/*
 * Routes the SDK's login, logout, link and unlink events to private callbacks, and reports each
 * outcome through EventHub.postAll as a result code with a ResTextKey ordinal. Login tries the
 * tracked session first, then an existing platform user, then a named or first configured
 * provider, and last falls back to LoginController. Link and unlink hand their platform results to
 * callbacks queued on the event context. The handler also packs registration type, country and
 * region into the user's display name behind a fixed prefix, unpacks it again, and sends login and
 * registration analytics. ApiEndpoints.instance.tracker and the loginManager held by this handler
 * are the state shared by all of these paths.
 */
package app.core

import com.f.a.Foocats_DataLogin
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 登录系统核心事件处理器
 *
 * 定义了登录/登出/绑定/解绑等核心事件的处理器。
 *
 * **主要功能**：
 * - 处理登录事件：LOGIN / LOGOUT / LINK / UNLINK
 * - 通过 [LoginController] / [UserLoginController] / [LoginAction] 委托具体流程
 *
 * 事件订阅关系：
 * - LOGIN → 监听并处理登录流程
 *   - 依赖 INIT 事件
 * - LOGOUT → 监听并处理登出流程
 * - LINK → 监听并处理账号绑定流程
 * - UNLINK → 监听并处理账号解绑流程
 */
typealias SessionManager = LoginEventHandler

/**
 * The Login handler is declared as requiring the Init event, while logout, link and unlink are
 * registered without that requirement.
 */
class LoginEventHandler : HandlerProvider {
    companion object {
        private val logger = Logger(LoginEventHandler::class)
    }

    // =========================
    // 登录管理器
    // =========================
    val loginManager: FirebaseLoginHelper = FirebaseLoginHelper(this)

    /** 本处理器注册的事件处理 */
    override val interceptors= listOf(
        CallbackEventHandler(SdkEvent.Login.ordinal, ::callLogin).requireEvents(SdkEvent.Init.ordinal),
        CallbackEventHandler(SdkEvent.Logout.ordinal, ::callLogout),
        CallbackEventHandler(SdkEvent.Link.ordinal, ::callLink),
        CallbackEventHandler(SdkEvent.Unlink.ordinal, ::callUnlink),
    )

    override val handlers
        get() = super.handlers

    // =========================
    // 登录状态管理
    // =========================

    /**
     * login调用流程
     *
     * 收到事件
     *  ↓
     * 已登录? → 直接回调登录成功
     *  ↓
     * 已有 Firebase 用户? → 自动登录
     *  ↓
     * 指定或默认 provider 登录
     *  ↓
     * 无可用 provider → fallback
     */
    private fun callLogin(event: Int, data: String?, context: EventHandlerContext) {
        logger.logDebugLazy { "callLogin" }

        // The checks run in a fixed order, so a tracked session always wins over any provider
        // named in data.
        val apiEndpoints = ApiEndpoints.instance
        // =========================
        // 已登录
        // =========================
        if (apiEndpoints.tracker.loggedIn) {
            logger.logWarningLazy { "callLogin,logined,uid=${apiEndpoints.tracker.uid}" }
            notifyLoginSuccess()
            return
        }

        // =========================
        // 自动 Firebase 登录
        // =========================
        if (data == null || data == "token") {
            // Only a null data or the literal "token" may reuse the current platform user, which
            // logs in under the type "firebase" and then sends PlatformLogin with 1.
            loginManager.currentUser?.let { user ->
                UserLoginController(this).login(user, "firebase")
                EventHub.send(SdkEvent.PlatformLogin.ordinal, 1)
                return
            }

            // "token" with no current user fails here instead of being parsed as a provider name
            // below.
            if (data == "token") {
                notifyLoginFail()
                return
            }
        }

        // =========================
        // 第三方 Provider 登录
        // =========================
        val interactive = data != null

        (data ?: apiEndpoints.service.providers.firstOrNull()
        )?.let { ProviderType.fromString(it) }?.let { provider ->
            LoginAction(this, provider).onInteractive(interactive)
            // Returning here skips the LoginController fallback. An unknown provider name or an
            // empty provider list reaches the fallback. interactive is true only when the caller
            // passed data, so a null data tries the first configured provider non-interactively.
            return
        }

        // =========================
        // 默认 provider fallback
        // =========================
        LoginController(this).login(interactive)
    }

    /**
     * 清除客户端登录会话：
     * - 退出 Firebase 登录
     * - 清除登录状态
     * - 注销登录相关事件
     */
    fun clearSession() {
        loginManager.currentUser?.normalizePlatformJson()
        // The tracker is cleared before the login events are deactivated. callLogout then signs
        // out of the platform after this returns.
        ApiEndpoints.instance.tracker.clear()
        EventHub.bus.deactivateEvents(
            SdkEvent.Logout.ordinal,
            SdkEvent.Login.ordinal,
            SdkEvent.PlatformLogin.ordinal,
        )
    }

    /**
     * The key is "x:" followed by the AES output of the user id, "&" and the service salt. User id
     * "42" encrypts "42&" plus the salt.
     */
    fun buildUserKey(userId: String) = "x:" + CryptoUtils.encryptAes(userId + "&" + ApiEndpoints.instance.service.salt)

    /**
     * logout调用流程
     *
     * 收到登出事件
     *  ↓
     * 清除登录会话
     *  ↓
     * 退出 Firebase
     *  ↓
     * 通知外部登出
     */
    private fun callLogout(event: Int, data: Any?, context: EventHandlerContext) {
        // 清除登录会话
        clearSession()

        // =========================
        // 退出 Firebase
        // =========================
        loginManager.signOut()

        // =========================
        // 通知外部
        // =========================
        EventHub.postAll(event, 1, ResTextKey.Success.ordinal)
    }

    // =========================
    // 账号绑定 / 解绑
    // =========================

    /**
     * link调用流程
     *
     * 收到绑定事件
     *  ↓
     * 登录方式不支持? → 结果 3
     *  ↓
     * 已绑定? → 结果 1
     *  ↓
     * loginManager 绑定
     *  ↓
     * 结果分发:
     *   1 → Link成功
     *   2 → 使用返回的用户登录
     *   3 / 4 / 其他 → Link失败
     */
    private fun callLink(event: Int, data: Pair<String, Boolean>, context: EventHandlerContext) {
        // Every outcome goes through platformCallback, including the early ones, so result codes
        // map to ResTextKeys in one place. A result of 2 logs in as the returned user with this
        // link event as the reply event.
        val (type, no_merge) = data

        // =========================
        // 平台绑定回调
        // =========================
        val platformCallback = context.queue.enqueue<Pair<Int, AuthUser?>> { _, data, _ ->
            when (data!!.first) {
                // =========================
                // 绑定成功
                // =========================
                1 -> EventHub.postAll(event, 1, ResTextKey.Success.ordinal)

                // =========================
                // ret = 2 → 使用返回的用户登录
                // =========================
                2 -> UserLoginController(
                    this, event
                ).login(data.second!!, type)

                // =========================
                // ret = 3 → 当前登录方式不支持账号绑定
                // =========================
                3 -> EventHub.postAll(
                    event, 0, ResTextKey.LinkSystemNotSupport.ordinal
                )

                // =========================
                // ret = 4 → 要绑定的登录方式无效
                // =========================
                4 -> EventHub.postAll(
                    event, 0, ResTextKey.LinkTypeInValid.ordinal
                )

                // =========================
                // 平台绑定失败
                // =========================
                else -> EventHub.postAll(event, 0, ResTextKey.Fail.ordinal)
            }
        }

        // An unknown type is sent to the callback as result 3, which posts LinkSystemNotSupport.
        val provider = ProviderType.fromString(type) // 不支持登录方式，直接返回
            ?: return EventHub.send(platformCallback, Pair(3, null), true)

        // 已经绑定
        if (type in SignInProviders.providers) {
            // A type already in SignInProviders.providers counts as success (result 1) without
            // calling the platform.
            logger.logDebugLazy { "linked already-$type" }
            EventHub.send(platformCallback, Pair(1, null), true)
            return
        }

        // 平台原生绑定
        loginManager.signInWithLink(platformCallback, no_merge, provider)
    }

    /**
     * unlink调用流程
     *
     * 收到解绑事件
     *  ↓
     * Firebase未登录? → Unlink失败
     *  ↓
     * 登录方式不支持? → Unlink失败
     *  ↓
     * Firebase unlink
     *  ↓
     * 结果分发:
     *   Success → Unlink通知
     *   Fail → Unlink失败
     */
    private fun callUnlink(event: Int, type: String, context: EventHandlerContext) {
        // Unlike link, unlink needs a current platform user, and it reports an unknown type as
        // plain Fail rather than LinkSystemNotSupport.
        val user = loginManager.currentUser ?: run {
            // =========================
            // 当前没有 Firebase 用户
            // =========================
            EventHub.postAll(event, 0, ResTextKey.Fail.ordinal)
            return
        }

        // =========================
        // 不支持的登录方式
        // =========================
        val provider = ProviderType.fromString(type) ?: run {
            EventHub.postAll(event, 0, ResTextKey.Fail.ordinal)
            return
        }
        // =========================
        // 解除 Firebase 绑定
        // =========================
        user.unlink(
            provider,
            context.queue.enqueue<Boolean> { _, data, _ ->
                if (data == true) EventHub.postAll(
                    event, 1, ResTextKey.Success.ordinal
                )
                else EventHub.postAll(
                    event, 0, ResTextKey.Fail.ordinal
                )
            },
        )
    }

    // 显示名前缀
    private val DISPLAY_PREFIX = "FLOW!APP@#"

    // 内部数据结构
    data class DisplayName(
        var originalName: String,
        var regType: String? = null,
        var country: String? = null,
        var region: String? = null,
    ) {
        /**
         * These are aliases of the constructor properties, not extra state, so a write through
         * either name changes the same value.
         */
        var userRegion by this::region
        var mCountry by this::country
        var userLoginType by this::regType
    }

    // =========================
    // 解析显示名
    // =========================
    fun parseDisplayName(name: String): DisplayName {
        // A name without the prefix comes back unchanged with all three fields null.
        val result = DisplayName(name)
        if (!name.startsWith(DISPLAY_PREFIX)) return result

        // 拿到前缀之后的内容
        val rest = name.substring(DISPLAY_PREFIX.length)
        // 只分割第一个逗号
        val firstCommaIndex = rest.split(',', limit = 2)
        // The split is capped at two parts, so commas in the original name survive.
        // "FLOW!APP@#google|US|,Bob" gives "google|US|" and "Bob". With no comma, originalName
        // becomes empty.
        val prefixPart = firstCommaIndex[0]
        val postfix = firstCommaIndex.getOrElse(1) { "" }
        // 拿到原始后缀之前的内容
        val prefix = prefixPart.split('|')

        // 解析内容
        if (prefix[0].isNotEmpty()) {
            // An empty first field leaves regType null, but country and region are taken even when
            // empty. The example above yields region "" rather than null.
            result.regType = prefix[0]
        }

        if (prefix.size > 1) {
            result.country = prefix[1]
        }

        if (prefix.size > 2) {
            result.region = prefix[2]
        }

        // 原名
        result.originalName = postfix
        return result
    }

    // =========================
    // 更新显示名
    // =========================
    fun updateDisplayName(displayName: DisplayName) {
        // 构建前缀
        val prefix = arrayListOf<String>().apply {

            displayName.regType.orEmpty().let {
                add(it)
            }

            displayName.country.orEmpty().let {
                add(it)
            }

            displayName.region.orEmpty().let {
                add(it)
            }

        }

        // Null fields are written empty so each keeps its position: regType "google", country "US"
        // and region null give "FLOW!APP@#google|US|,Bob". With no fields set, the plain original
        // name is stored without the prefix.
        val displayString = if (prefix.any { it.isNotEmpty() }) "$DISPLAY_PREFIX${prefix.joinToString("|")},${displayName.originalName}" else displayName.originalName

        // =========================
        // 回调
        // =========================
        val displayNameUpdateId = EventHub.bus.register<Any>(3) { key, error, context ->
            when (error) {
                // 更新失败
                is Throwable -> {
                    // The failure is reported first. A retry then runs only when key is not -1.
                    ErrorReporter.reportException(error)

                    // 重试
                    if (key != -1) {
                        // Each retry resends the same displayString with the same key after 3
                        // seconds, so each further failure schedules another attempt.
                        ThreadUtil.instance.scheduleDelayed(3.0.toDuration(DurationUnit.SECONDS)) {
                            loginManager.updateDisplayName(displayString, key)
                        }
                    }
                }
                // 更新成功
                else -> {
                    // Success removes the entry under key from the callback's queue.
                    context.queue.remove(key)
                }
            }
        }
        logger.logDebugLazy { "updateDisplayName,name=$displayString" }

        // =========================
        // Firebase 更新
        // =========================
        loginManager.updateDisplayName(
            displayString,
            displayNameUpdateId,
        )
    }

    // 上报登录事件
    fun reportLogin(loginType: String, regType: String, isNewUser: Boolean?) {
        val apiEndpoints = ApiEndpoints.instance
        val regInfo = apiEndpoints.tracker.regInfo

        // Null tracker values go into the map as they are.
        val loginEventData = mutableMapOf(
            "login_type" to loginType,
            "headurl" to apiEndpoints.tracker.headUrl,
            "nickname" to apiEndpoints.tracker.nickname,
            "language" to PlatformInfo.localeTag
        )

        // regInfo.second 为 false 时附带注册时间
        if(regInfo.second.not()) {
            loginEventData["regtime"] = regInfo.first.toString()
        }

        // 上报login事件
        apiEndpoints.cache.logWithPath(
            "/flowsdk/event",
            mapOf("event" to "login", "data" to loginEventData)
        )

        // 满24小时后，不上报reg事件
        val currentTime = CryptoUtils.currentTimeMillis
        // The registration event is sent only within 86,400,000 ms of regInfo.first. A
        // registration one hour old sends both events, while one 25 hours old sends only login.
        if (currentTime - regInfo.first <= 24 * 60 * 60 * 1000L) {
            // 将loginEventData复制一份
            val regEventData = loginEventData.toMutableMap().apply {
                // The copy keeps the shared fields, including any regtime, and swaps login_type
                // for reg_type.
                this["reg_type"] = regType
                remove("login_type")
            }
            // 上报reg事件
            apiEndpoints.cache.logWithPath(
                "/flowsdk/event",
                mapOf("event" to "reg", "data" to regEventData)
            )
        }

        val uid = apiEndpoints.tracker.uid
        // A null uid is looked up under the key for an empty id.
        val mmkvKey = CacheKeys.instance.getExistedKey(uid.orEmpty())
        // An explicit isNewUser wins. Otherwise the user counts as new while the stored flag for
        // this key is not true. This choice is independent of the 24-hour analytics window above.
        val isNew = isNewUser ?: !MmkvStore.instance.getBoolean(mmkvKey)

        // ========== 分支发送事件 ==========
        val dispatchExtra = mapOf(
            AdDataKey.UserId to apiEndpoints.tracker.uid.orEmpty(),
            AdDataKey.UserMethod to regType,
            AdDataKey.UserRegTime to regInfo
        )
        if (isNew) {
            // Setting the flag after the Reg dispatch makes later logins for this uid dispatch
            // Login instead.
            EventDispatcher.dispatch(EventType.Reg, dispatchExtra)
            // 标记已上报
            MmkvStore.instance.putBoolean(mmkvKey, true)
        } else {
            EventDispatcher.dispatch(EventType.Login, dispatchExtra)
        }
    }

    // =========================
    // 已有活跃会话
    // =========================
    fun notifyLoginSuccess(callEvent: Int = SdkEvent.Login.ordinal) {
        val apiEndpoints = ApiEndpoints.instance

        // Missing tracker values become empty strings, so the login data always carries four
        // non-null values.
        val uid = apiEndpoints.tracker.uid.orEmpty()
        val sessionKey = apiEndpoints.tracker.sessionKey.orEmpty()
        val nickname = apiEndpoints.tracker.nickname.orEmpty()
        val avatar = apiEndpoints.tracker.headUrl.orEmpty()

        val data = Foocats_DataLogin(uid, sessionKey, nickname, avatar)
        // Country and region are attached only while useRegion is set.
        if(apiEndpoints.useRegion.value)
        {
            data.country = apiEndpoints.tracker.country
            data.region = apiEndpoints.tracker.region
        }

        logger.logDebugLazy { "handleLoginSuccessCallback,data=$data" }

        // Result 1 with Success is posted on callEvent, which defaults to the Login event.
        EventHub.postAll(callEvent, 1, ResTextKey.Success.ordinal, data)
    }

    fun notifyLoginFail(ret: Int = 0, callEvent: Int = SdkEvent.Login.ordinal) {
        // callLogin uses the defaults, result 0 on the Login event, when "token" finds no platform
        // user.
        EventHub.postAll(callEvent, ret, ResTextKey.LoginFail.ordinal)
    }

}
