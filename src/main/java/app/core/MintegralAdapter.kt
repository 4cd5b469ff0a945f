/*
 * Holds Mintegral SDK state shared by the platform classes. initSdk starts SDK initialization with
 * the app config pair from AdConfig, and a successful init sets a volatile ready flag that
 * providers read as isEnabled. The guard factories build "first,second" union ids that
 * parseUnionId later splits, so the two formats must stay in step.
 */
package app.core

import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

/**
 * Mintegral 平台适配器（公共工具类）
 * - 管理 Mintegral SDK 的 init 和 ready 状态
 * - 提供 createInterGuard / createRewardGuard 创建平台守护配置
 */
internal object MintegralAdapter {
    private val logger = Logger(MintegralAdapter::class)

    const val PLATFORM_NAME = "mtg"

    /**
     * Volatile so a write from the SDK init callback is seen by readers on other threads.
     */
    @Volatile private var sdkReady = false

    fun isSdkReady(): Boolean = sdkReady

    fun setSdkReady(ready: Boolean) {
        sdkReady = ready
    }

    fun initSdk() {
        val appConfig = AdConfig.getMtgAppConfig()
        logger.logDebugLazy { "app config - $appConfig" }
        // If either part is empty, init is skipped and sdkReady stays false, so providers report
        // disabled.
        if (appConfig.first.isEmpty() || appConfig.second.isEmpty()) {
            logger.logWarningLazy { "appConfig empty, skip init" }
            return
        }
        val bridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
        val map = bridgeSDK.getMBConfigurationMap(appConfig.first, appConfig.second)
        // The `!!` throws NullPointerException when no activity is available, before init starts.
        val activity = AppContext.getActivity()!!
        bridgeSDK.init(map, activity, object : SDKInitStatusListener {
            override fun onInitSuccess() {
                logger.logDebugLazy { "init success" }
                setSdkReady(true)
            }

            // A failure is only logged: sdkReady stays false and nothing here retries init.
            override fun onInitFail(message: String?) {
                logger.logDebugLazy { "init fail - $message" }
            }
        })
    }

    fun parseUnionId(unionId: String): Pair<String, String>? {
        // limit = 2 keeps later commas in the second part: "a,b,c" gives ("a", "b,c"), while "a"
        // or ",b" gives null.
        val parts = unionId.split(',', limit = 2)
        return if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
            Pair(parts[0], parts[1])
        } else {
            null
        }
    }

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, that is, 30 minutes.
     */
    private const val EXPIRES_MS = 30 * 60 * 1000

    /**
     * Returns null unless both the app config and the interstitial union id have two non-empty
     * parts.
     */
    fun createInterGuard(): RetryScheduler.Option? {
        val appConfig = AdConfig.getMtgAppConfig()
        if (appConfig.first.isEmpty() || appConfig.second.isEmpty()) {
            logger.logWarningLazy { "createInterGuard config empty" }
            return null
        }
        val unionId = AdConfig.getMtgInterUnionId()
        if (unionId.first.isEmpty() || unionId.second.isEmpty()) {
            logger.logWarningLazy { "createInterGuard unionId empty" }
            return null
        }
        return RetryScheduler.Option(
            platform = MintegralInterstitialPlatform(),
            unionId = "${unionId.first},${unionId.second}",
            expires = EXPIRES_MS
        )
    }

    /**
     * Same checks as createInterGuard, but with the reward union id and an MtgRewardVideo
     * platform.
     */
    fun createRewardGuard(): RetryScheduler.Option? {
        val appConfig = AdConfig.getMtgAppConfig()
        if (appConfig.first.isEmpty() || appConfig.second.isEmpty()) {
            logger.logWarningLazy { "createRewardGuard config empty" }
            return null
        }
        val unionId = AdConfig.getMtgRewardUnionId()
        if (unionId.first.isEmpty() || unionId.second.isEmpty()) {
            logger.logWarningLazy { "createRewardGuard unionId empty" }
            return null
        }
        return RetryScheduler.Option(
            platform = MtgRewardVideo(),
            unionId = "${unionId.first},${unionId.second}",
            expires = EXPIRES_MS
        )
    }
}
