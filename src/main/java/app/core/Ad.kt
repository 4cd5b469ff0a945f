package app.core

import kotlinx.atomicfu.atomic
import kotlin.time.Duration

/**
 * One ad of an AdLoader, from its load request to its close. Its key is its unionId, the ad unit it
 * loads (adUnit.unionId): the loader caches it under that key and posts that key to preload callers.
 */
class Ad(
    override val adUnit: AdUnitRecord,
    eventBase: Int,
    /**
     * True when a show asked for this load: the loaded ad is handed to that show, not cached.
     */
    val isShowing: Boolean,
    /**
     * How long the load may take before it counts as failed.
     */
    val timeout: Duration,
) : AdLoadable(eventBase) {
    val key: String get() = unionId
    val requestId: String get() = key
    val id: String get() = unionId

    /**
     * When the load was requested, in milliseconds.
     */
    val startTime: Long = Clock.currentTimeMillis()

    /**
     * The show this ad was handed to; null until then.
     */
    val stateRef = atomic<ShowState?>(null)

    private val dataRef = atomic<AdRevenueInfo?>(null)
    private val completed = atomic(false)

    /**
     * A show of this ad for placement pname, which the ad's later reports carry.
     */
    inner class ShowState(val pname: String) {
        val startTime: Long = Clock.currentTimeMillis()

        init {
            adUnit.setCurrentValue(pname)
        }
    }

    val pname: String get() = stateRef.value?.pname ?: ""

    /**
     * Milliseconds from the start of the show until now; empty before a show.
     */
    val elapsedTime: String
        get() = stateRef.value?.let { (Clock.currentTimeMillis() - it.startTime).toString() } ?: ""

    /**
     * What the load gave: the platform's ad, a backup ad (VideoAdWrapper) or a ShowFailure.
     */
    val result: Any? get() = ad

    fun applyResult(result: Any?) {
        if (result != null) cacheAd(result)
    }

    /**
     * The network and placement that showed the ad, from its show event.
     */
    val data: AdRevenueInfo? get() = dataRef.value

    fun updateData(data: AdRevenueInfo) {
        dataRef.value = data
    }

    fun markCompleted() {
        completed.value = true
    }

    fun isCompleted(): Boolean = completed.value
}

/**
 * Stands in for a load that failed while a token is held: a cached-only platform serves the ad
 * itself, in onAdBound.
 */
class ShowFailure(val token: String)
