/*
 * Keeps backup video ads from configured platforms loaded so a caller can be handed one within a
 * time limit. Every load carries one shared session event id, and the results return through
 * onPlatformLoad. A successful load serves the oldest waiting caller or is parked in pendingAds. A
 * failed load retries after three seconds, and a close triggers a reload.
 */
package app.core

import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class RetryScheduler(
    private val adType: String,
    options: List<Option>,
) : HandlerProvider, AdLifecycle {
    data class Option(
        val platform: AdProvider,
        val unionId: String,
        val expires: Int,
    )

    /**
     * One event id for every wrapper created here, so each platform callback reaches
     * onPlatformLoad.
     */
    private val guardEvent = AdEventHub.allocateSessionId()
    /**
     * Keyed by platform name in the given order; a later option for the same platform replaces the
     * earlier one.
     */
    private val options = LinkedHashMap<String, Option>(options.size)
    /**
     * Holds at most one ready ad per platform name; insertion order decides which ad is handed out
     * first.
     */
    private val pendingAds = LinkedHashMap<String, VideoAdWrapper>()
    private val failCounts = mutableMapOf<String, Int>()
    private val waiters = LinkedHashMap<Int, (VideoAdWrapper?) -> Unit>()

    override val interceptors: List<EventHandler<*, *>>
        get() = listOf<EventHandler<*, *>>(
            TypedEventHandler(guardEvent, ::onPlatformLoad),
        )

    init {
        EventHub.bus.registerManager(this)
        AdEventHub.pendingTasks.add(this)
        options.forEach { opt ->
            this.options[opt.platform.name] = opt
        }
    }

    override fun refreshCache() {
        // Only parked ads are checked. An invalid one triggers a fresh load for its platform but
        // stays in the map until it is replaced or taken.
        pendingAds.forEach { (adPlatform, gad) ->
            if (!gad.isValid(true)) {
                loadPlatform(adPlatform)
            }
        }
    }

    fun hasReadyOption(): Boolean {
        if (ApiEndpoints.instance.adGuardSkip.value) return false
        return options.entries.any { it.value.platform.isEnabled }
    }

    fun preloadAll() {
        options.entries.forEachIndexed { idx, (adPlatform, opt) ->
            val job: () -> Unit = {
                Napier.d(tag = RetryScheduler::class.simpleName) { "preload-$adPlatform" }
                loadPlatformOption(adPlatform, opt)
            }
            // The first option loads at once, index 1 waits 6 s and index 2 waits 9 s, because the
            // delay is (idx+1)*3 seconds.
            if (idx == 0) {
                job()
            } else {
                ThreadUtil.instance.postDelayed(((idx + 1) * 3).seconds, job)
            }
        }
        AdEventHub.scheduleFlush()
    }

    private fun loadPlatform(platform: String) {
        options[platform]?.let { opt -> loadPlatformOption(platform, opt) }
    }

    private fun loadPlatformOption(
        platform: String,
        opt: Option,
    ) {
        opt.platform.loadAd(VideoAdWrapper(guardEvent, opt.expires, platform, adType, opt.unionId))
    }

    private fun onPlatformLoad(
        eventId: Int,
        data: Triple<AdEvent, VideoAdWrapper, Any?>,
        context: EventContext,
    ) {
        val (event, gad, extra) = data
        when (event) {
            AdEvent.VideoPlatformLoadError -> {
                val cnt = (failCounts[gad.platformName] ?: 0) + 1
                failCounts[gad.platformName] = cnt
                // Logs and reports only the 1st, 11th, 21st and later consecutive failures, which
                // limits noise from the repeating three-second retry.
                if (cnt % 10 == 1) {
                    Napier.e(
                        throwable = extra as Throwable,
                        tag = "GuardVideoHandler",
                    ) { "load guard ad fail,platform-${gad.platformName},adType-${gad.adType}" }
                    gad.reportLoadError(extra, cnt)
                }
                options[gad.platformName]?.let { opt ->
                    ThreadUtil.instance.postDelayed(3.seconds) {
                        loadPlatformOption(gad.platformName, opt)
                    }
                }
            }

            AdEvent.VideoPlatformLoad -> {
                failCounts.remove(gad.platformName)
                Napier.d(tag = RetryScheduler::class.simpleName) {
                    "load guard ad succ,platform-${gad.platformName},adType-${gad.adType}"
                }
                gad.cacheAd(extra!!)
                // Hands the ad to the earliest registered waiter; with no waiter, it replaces any
                // ad already parked for this platform.
                val waiter = waiters.entries.firstOrNull()
                if (waiter == null) {
                    pendingAds[gad.platformName] = gad
                    return
                }
                waiters.remove(waiter.key)
                waiter.value.invoke(gad)
            }

            AdEvent.VideoPlatformClose -> {
                gad.vadRef.value?.sendEvent(event, extra)
                //延迟拉取下一条兜底广告
                ThreadUtil.instance.postToMain {
                    loadPlatform(gad.platformName)
                }
            }

            else -> Unit
        }
    }

    fun tryShowAd(vad: AdLoadable, leftMS: Long, eventBase: Int, callback: (Boolean) -> Unit) {
        if (!hasReadyOption()) {
            callback(false); return
        }
        // Only the first parked ad is checked. If it is invalid, it is dropped and the call falls
        // through to waiting rather than trying other platforms.
        val pendingAd = pendingAds.values.firstOrNull()
        if (pendingAd != null) {
            if (pendingAd.isValid()) {
                pendingAds.remove(pendingAd.platformName)
                showGuardAd(pendingAd, vad, callback)
                return
            }
            pendingAds.remove(pendingAd.platformName)
        }
        if (leftMS <= 0) {
            callback(false)
        } else {
            waiters[eventBase] = { gad ->
                if (gad != null) {
                    showGuardAd(gad, vad, callback)
                } else {
                    callback(false)
                }
            }
            // Times out the waiter; if a load already removed and served it, remove returns null
            // and nothing runs.
            ThreadUtil.instance.postDelayed(leftMS.milliseconds) {
                waiters.remove(eventBase)?.invoke(null)
            }
        }
    }

    private fun showGuardAd(gad: VideoAdWrapper, vad: AdLoadable, callback: (Boolean) -> Unit) {
        // Attaches the caller's ad and reports success without showing anything; dispatchGuardAd
        // is what calls the platform's showAd.
        gad.attachVad(vad)
        AdEventTracker.report(
            "stuff",
            vad.adUnit,
            LinkedHashMap(),
        )
        Napier.i(tag = RetryScheduler::class.simpleName) {
            "take guard ad,platform-${gad.platformName},adType-${gad.adType}"
        }
        callback(true)
    }

    fun dispatchGuardAd(vad: AdLoadable, gad: VideoAdWrapper) {
        val opt = options[gad.platformName]
        // An ad from a platform missing from options gets a show error sent to the caller's ad.
        if (opt == null) {
            vad.sendEvent(
                AdEvent.VideoPlatformShowError,
                Exception("Guard not support platform-${gad.platformName}")
            )
        } else {
            opt.platform.showAd(gad)
        }
    }
}
