/*
 * Builds the event handlers that run SDK startup: lifecycle create and resume, init, remote
 * config, A/B config and review requests. The boolean flags are shared between these handlers.
 * They make create and init one-shot, stop the update dialog from showing twice and decide whether
 * A/B config must fetch first. Init options go into configStore, which fetches remote config; its
 * result comes back as a RemoteConfig event, and onRemoteConfig copies the values into AppContext.
 * Init is registered with requireEvents on OnCreate and OnBecomeActive, and A/B config on
 * RemoteConfig.
 */
package app.core

import app.core.AppConfig
import com.f.Foocats_SDK
import com.f.a.Foocats_DataInit
import com.f.a.Foocats_InitOptions
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

class StartupHandler : HandlerProvider {

    /**
     * Set by the first onCreate; any later onCreate is reported as an exception and does nothing
     * else.
     */
    private var created = false
    /**
     * Set only inside the init callback; once true, callInit skips setup and just posts the init
     * data again.
     */
    private var inited = false
    /**
     * Set when a RemoteConfig event carries 1 and never cleared; from then on callAbTestConfig
     * answers at once without fetching.
     */
    private var updateRequired = false
    /**
     * Latched by the first callAbTestConfig that fetches remote config, so later calls answer from
     * the values already loaded.
     */
    private var abTestDone = false
    private var updateShown = false
    /**
     * Receives this handler; all config, remote config, token and review work goes through it.
     */
    private val configStore = AppInitializer(this)

    // first: true when the open time was recorded just now, second: open time in seconds
    val fopenTimeInfo: Pair<Boolean, String> by lazy {
        // Computed once per handler instance and persisted, so a later run finds the stored key
        // and reports false. Example: launch at 12345678 ms stores "12345".
        val instance = Analytics2.getInstance()
        var isFirst = true
        var time = instance.getString("fopen_time")
        if (time == null) {
            time = (AppContext.instance.launchTimeMillis() / 1000).toString()
            instance.putString("fopen_time", time, true)
        } else {
            isFirst = false
        }
        isFirst to time
    }

    /**
     * Out-of-range codes fall back to Unknown, e.g. -1 or a value past the last ResTextKey,
     * instead of throwing.
     */
    val statusNameMapper: (Int) -> String = { code ->
        val res = runCatching { ResTextKey.values()[code] }.getOrElse { ResTextKey.Unknown }
        AppSetup.localize(res)
    }

    /**
     * A new list is built on every read.
     */
    override val interceptors: List<EventHandler<*, *>>
        get() = listOf(
            TypedEventHandler(SdkEvent.OnCreate.ordinal, ::onCreate),
            TypedEventHandler(SdkEvent.OnResume.ordinal, ::onResume),
            CallbackEventHandler(SdkEvent.Init.ordinal, ::callInit).requireEvents(
                SdkEvent.OnCreate.ordinal,
                SdkEvent.OnBecomeActive.ordinal
            ),
            TypedEventHandler(SdkEvent.RemoteConfig.ordinal, ::onRemoteConfig),
            CallbackEventHandler(
                SdkEvent.AbTestConfig.ordinal,
                ::callAbTestConfig
            ).requireEvents(SdkEvent.RemoteConfig.ordinal),
            CallbackEventHandler(SdkEvent.RequestView.ordinal, ::callRequestReview),
        )

    private fun registerAfListener() {
        // Null data gives success = false with no fields; otherwise each of the four keys is
        // copied as a string only when present. The result is stored in attribution and then
        // broadcast as AFConversion.
        val listener: (Int, Map<String, Any?>?, EventHandlerContext) -> Unit = { _, data, _ ->
            val info = AttributionData(success = (data != null))
            if (data != null) {
                data["media_source"]?.let { info.mediaSource = it.toString() }
                data["campaign"]?.let { info.campaign = it.toString() }
                data["af_sub1"]?.let { info.afSub1 = it.toString() }
                data["af_sub2"]?.let { info.afSub2 = it.toString() }
            }
            logger.logDebugLazy { "handleAFConversion,listenData=${data}" }
            AppContext.instance.attribution().value = info
            EventBus.sendAll(SdkEvent.AFConversion.ordinal, info)
        }
        // Called from callInit's first-time setup, before remote config is fetched.
        configStore.registerConversionListener(EventBus.queue().register(listener))
    }

    private fun startHeartbeat() {
        // Atomic because the repeating block may run off the creating thread; the first beat sends
        // h_time "1", every later one "2".
        val isFirst = atomic(true)
        ThreadUtil.instance.scheduleRepeat(120.seconds) {
            AppContext.instance.apply {
                reporter().logEvent(
                    "heartbeat",
                    mapOf(
                        "type" to if (background().value) "2" else "1",
                        "h_time" to if (isFirst.value) "1" else "2",
                        "c_time" to Clock.currentTimeMillis(),
                    )
                )
            }
            isFirst.value = false
            true
        }
    }

    fun sendFlowStart(fromBackground: Boolean = false) {
        // A resume from background wins with "3"; otherwise "1" in the run that recorded the open
        // time, else "2".
        val status = when {
            fromBackground -> "3"
            fopenTimeInfo.first -> "1"
            else -> "2"
        }
        AppContext.instance.reporter().logWithPath(
            "/flowsdk/start",
            mapOf("f" to status)
        )
    }

    private fun onCreate(event: Int, data: Any?, context: EventHandlerContext) {
        logger.logDebugLazy { "onCreate - ${CryptoUtils.isDebuggable()} - ${AppContext.instance.launchTimeMillis()}" }
        if (created) {
            ErrorReporter.reportException(Exception("duplicate onCreate"))
            return
        }
        created = true
        configStore.onActivityStart(data)
        startHeartbeat()
        // Login is attempted only when init reports 1; both login callbacks only log.
        if (AppContext.instance.sdkConfig().autoStart) {
            ThreadUtil.instance.postToMain {
                Foocats_SDK.init(AppContext.instance.appInfo().pkgv) { ret, msg, _ ->
                    logger.logDebugLazy { "autoStart init callback, ret:$ret, msg:$msg" }
                    if (ret == 1) {
                        Foocats_SDK.login({ loginRet, loginMsg, _ ->
                            logger.logDebugLazy { "autoStart login callback, ret:$loginRet, msg:$loginMsg" }
                        }, { payRet, payMsg, _ ->
                            logger.logDebugLazy { "autoStart charge callback, ret:$payRet, msg:$payMsg" }
                        })
                    }
                }
            }
        }
    }

    private fun onResume(event: Int, data: Any?, context: EventHandlerContext) {
        logger.logDebugLazy { "onResume" }
        configStore.onResume(data)
        context.queue.listen(event)
    }

    private fun callInit(
        event: Int,
        data: Foocats_InitOptions,
        context: EventHandlerContext,
    ) {
        logger.logDebugLazy { "callInit,inited=${inited}" }
        // Builds the init data and posts it with Success. The screen-recording flag counts only on
        // android and tracking-blocked only on ios.
        val callback: () -> Unit = {
            AppContext.instance.apply {
                val info = Foocats_DataInit(
                    PlatformInfo.platform,
                    appInfo().deviceId(),
                    data.appv,
                    appInfo().pkgv,
                    appInfo().sdkv,
                    sdkConfig().loginTypes().joinToString(","),
                    CryptoUtils.isDebuggable(),
                    PlatformInfo.platform == "android" && recordingScreen().value,
                    PlatformInfo.platform == "ios" && configStore.isTrackingBlocked(),
                )
                inited = true
                logger.logDebugLazy { "callInit,inited=${inited},data=${info}" }
                EventBus.postAll(event, 1, ResTextKey.Success.ordinal, info)
            }
        }
        // On first init, appv and region are set before configStore.initialize. The conversion
        // listener is registered before the remote config fetch. The answer is posted only when
        // the installation token request runs the callback.
        if (!inited) {
            AppContext.instance.apply {
                appInfo().setAppv(data.appv)
                useRegion().value = data.useRegion
                configStore.initialize(data)
                // Read after initialize has been given the init options.
                recordingScreen().value = configStore.isRecordingScreen()
                registerAfListener()
                configStore.fetchRemoteConfig(SdkEvent.RemoteConfig.ordinal)
                configStore.requestInstallationToken(callback)
            }
        } else {
            callback()
        }
    }

    private fun onRemoteConfig(event: Int, data: Int, context: EventHandlerContext) {
        // Any other value leaves updateRequired as it was.
        if (data == 1) {
            updateRequired = true
        }
        configStore.getRemoteConfigString("update").trim().let { value ->
            // Shown once: abtestConfig dispatches RemoteConfig again, which must not stack a second dialog.
            if (value.isNotEmpty() && !updateShown) {
                updateShown = true
                // The first comma part "1" gives true and the second part is optional. For example
                // "1" gives (true, null), and "0,abc" gives (false, "abc").
                val parts = value.split(',')
                UpdatePrompt.showUpdatePrompt(parts[0] == "1", parts.getOrNull(1))
            }
        }
        configStore.getRemoteConfigString("api_url").trim().let {
            if (it.isNotEmpty()) {
                AppContext.instance.apiUrl().value = it
            }
        }
        // Not trimmed; if validate returns empty, the current login types stay.
        configStore.getRemoteConfigString("login_types").let {
            if (it.isNotEmpty()) {
                val tmpVal = AppConfig.validate(it)
                if (tmpVal.isNotEmpty()) {
                    AppContext.instance.sdkConfig().setLoginTypes(tmpVal)
                }
            }
        }
        configStore.getRemoteConfigString("ab_id").let {
            if (it.isNotEmpty()) {
                AppContext.instance.appInfo().setAbId(it)
            }
        }
        // Unlike api_url, an empty or missing value here sets false. The same holds for the next
        // two keys.
        configStore.getRemoteConfigString("skip_third_adrevenue").let {
            AppContext.instance.skipThirdAdRevenue().value = it == "1"
        }
        configStore.getRemoteConfigString("enable_push_runtime_log").let {
            ErrorReporter.setEnabled(it == "1")
        }
        configStore.getRemoteConfigString("ad_guard_skip")
            .also { AppContext.instance.adGuardSkip().value = it == "1" }
        configStore.getRemoteConfigString("ad_guard_wv_url")
            .also { url ->
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    AppContext.instance.adGuardWebViewUrl().value = url
                }
            }
    }

    private fun callAbTestConfig(event: Int, data: Unit, context: EventHandlerContext) {
        // ab_content is merged after js_content, so its keys win. For example, {"a":"1"} then
        // {"a":"2"} gives a=2.
        val callback = {
            val jsValue = configStore.getRemoteConfigString("js_content")
            val customValue = configStore.getRemoteConfigString("ab_content")
            val abData = parseConfigMap(jsValue)
            abData.putAll(parseConfigMap(customValue))
            logger.logInfoLazy { "callAbTestConfig,data=$abData" }
            EventBus.postAll(event, 1, ResTextKey.Success.ordinal, abData)
        }
        // Answers straight away after the first call, or once an update is required.
        if (abTestDone || updateRequired) {
            callback()
        } else {
            abTestDone = true
            // wait for the remote config result before answering
            context.queue.register { _: Int, configData: Any?, _: EventHandlerContext ->
                EventBus.sendAll(SdkEvent.RemoteConfig.ordinal, configData, reEntry = true)
                callback()
            }.also(configStore::fetchRemoteConfig)
        }
    }

    private fun callRequestReview(event: Int, data: Unit, context: EventHandlerContext) {
        configStore.requestReview()
    }

    /**
     * Returns a mutable map so the caller can merge into it. Null, empty or non-object input gives
     * an empty map.
     */
    private fun parseConfigMap(str: String?): MutableMap<String, String> {
        val dataMap = mutableMapOf<String, String>()
        if (str.isNullOrEmpty()) return dataMap
        val raw = str.parseJsonObject() ?: return dataMap
        for ((key, value) in raw.entries) {
            // entries that are not plain values are skipped
            JsonUtils.asStringOrNull(value)?.let { dataMap[key] = it }
        }
        return dataMap
    }

    companion object {
        private val logger = Logger(StartupHandler::class)
    }
}
