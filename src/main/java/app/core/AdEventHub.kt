package app.core

import kotlinx.atomicfu.atomic
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.minutes

/**
 * Entry of the full-screen ads. It builds the app-open, interstitial and rewarded ad handlers, each
 * on its own block of event codes (base + VideoAdEvent ordinal) after SdkEvent's codes, registers
 * them on EventHub.bus on the main thread ahead of the first request, and sends each request to its
 * handler. The backup schedulers take single codes after the three blocks.
 */
object AdEventHub {
    private val logger = Logger(AdEventHub::class)

    private val blockSize = VideoAdEvent.values().size
    private val appOpenBase = SdkEvent.values().size
    private val fullVideoBase = appOpenBase + blockSize
    private val rewardVideoBase = fullVideoBase + blockSize
    private val nextSessionId = atomic(rewardVideoBase + blockSize)

    /**
     * Every 1 minute the handlers reload their expired cached ads and the schedulers their expired
     * backup ads, ahead of the 5 minutes' grace that AdLoadable.isValid gives other callers.
     */
    private val flushInterval = 1.minutes
    private val flushStarted = atomic(false)

    /**
     * What the repeating tick refreshes: the three handlers and each backup scheduler.
     */
    val pendingTasks: MutableCollection<AdLifecycle> = CopyOnWriteArrayList()

    /**
     * The "union" code the ad reports give each platform.
     */
    private val platformCodes = mapOf(
        "max" to "1",
        "admob" to "2",
        "is" to "3",
        "mtg" to "4",
        "flow" to "5",
    )

    init {
        val handlers = listOf(
            AppOpenEventHandler(appOpenBase),
            VideoAdHandler(fullVideoBase),
            RewardedVideoHandler(rewardVideoBase),
        )
        pendingTasks.addAll(handlers)
        // Requests reach the bus through the main thread as well, so this runs before the first one.
        ThreadUtil.runOnMain {
            handlers.forEach { EventHub.bus.registerManager(it) }
        }
    }

    fun dispatchEvent(event: VideoAdEvent, request: AdLoader.PreloadRequest, fn: (Int, String, String?) -> Unit) {
        EventHub.register(appOpenBase + event.ordinal, request, fn)
    }

    fun dispatchFullVideoEvent(unionId: String, event: VideoAdEvent, request: AdLoader.PreloadRequest, fn: (Int, String, String?) -> Unit) {
        logger.logDebugLazy { "fullVideo-$event-$unionId" }
        EventHub.register(fullVideoBase + event.ordinal, request, fn)
    }

    fun dispatchRewardVideoEvent(unionId: String, event: VideoAdEvent, request: AdLoader.PreloadRequest, fn: (Int, String, String?) -> Unit) {
        logger.logDebugLazy { "rewardVideo-$event-$unionId" }
        EventHub.register(rewardVideoBase + event.ordinal, request, fn)
    }

    /**
     * The banner's height in pixels: 50 dp on phones, 90 dp on tablets.
     */
    fun bannerFitHeightPx(): Int = MaxBannerAds.bannerSize.second

    /**
     * Unknown platforms keep their name.
     */
    fun platformCode(name: String): String = platformCodes[name] ?: name

    fun newUniqueId(): String = UUID.randomUUID().toString()

    /**
     * A code of its own for a backup scheduler, clear of SdkEvent and the handlers' blocks.
     */
    fun allocateSessionId(): Int = nextSessionId.getAndIncrement()

    /**
     * Starts the repeating main-thread tick once; later calls do nothing.
     */
    fun scheduleFlush() {
        if (!flushStarted.compareAndSet(false, true)) return
        ThreadUtil.postRepeat(flushInterval) {
            pendingTasks.forEach { it.refreshCache() }
            true
        }
    }
}
