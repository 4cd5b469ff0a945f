/*
 * Base for ad wrappers that keep one loaded ad with the time it was stored, judge whether it is
 * still fresh and pass revenue, click and lifecycle events on. The identity properties all read
 * through the abstract adUnit. cacheAd writes a time and ad pair atomically, and ad and isValid
 * read that pair back. An expires value of Int.MAX_VALUE turns expiry off entirely.
 */
package app.core

import kotlinx.atomicfu.atomic

abstract class AdLoadable(
    protected val eventBase: Int,
    private val expires: Int = 20 * 60 * 1000
) {
    /**
     * Holds the load time in milliseconds paired with the ad object; it stays null until cacheAd
     * runs, so ad is null and isValid is false before then.
     */
    protected val cached = atomic<Pair<Long, Any>?>(null)

    open val adType: String
        get() = adUnit.adType
    val instanceId: String
        get() = adUnit.instanceId
    val placementId: String
        get() = adUnit.placementId
    open val platformName: String
        get() = adUnit.platformName
    open val unionId: String
        get() = adUnit.unionId
    val ad: Any?
        get() = cached.value?.second
    abstract val adUnit: AdUnitRecord

    /**
     * Joins the ids with "^" and turns null ids into empty strings, so with user, channel and
     * tracking ids all null the key becomes installId^^^^instanceId.
     */
    fun buildCacheKey(): String {
        return with(ApiEndpoints.instance) {
            listOf(
                store.installId(),
                store.userId() ?: "",
                store.channel() ?: "",
                tracker.trackingId() ?: "",
                adUnit.instanceId,
            ).joinToString("^")
        }
    }

    fun cacheAd(ad: Any) {
        cached.value = CryptoUtils.currentTimeMillis to ad
    }

    fun isValid(fromCheck: Boolean = false): Boolean {
        if (expires == Int.MAX_VALUE) return true
        val pair = cached.value ?: return false
        // A caller without fromCheck gets five extra minutes: with the default 1,200,000 ms window
        // and an ad stored at 0, the ad counts as valid before 1,500,000, but with fromCheck only
        // before 1,200,000.
        val extra = if (fromCheck) 0 else 5 * 60 * 1000
        return pair.first + expires + extra > CryptoUtils.currentTimeMillis
    }

    open fun reportRevenue(data: AdRevenueInfo) {
        AdEventTracker.reportRevenue(adUnit, data)
    }

    open fun sendEvent(event: VideoAdEvent, arg: Any?) {
        // Each enum ordinal maps to a code offset from eventBase, so a base of 100 and ordinal 2
        // send code 102; the payload is this alone, or Pair(this, arg) when arg is given.
        val code = eventBase + event.ordinal
        EventHub.send(code, if (arg != null) Pair(this, arg) else this, true)
    }

    open fun reportClick(data: AdRevenueInfo) {
        AdEventTracker.reportClick(adUnit, data)
    }
}
