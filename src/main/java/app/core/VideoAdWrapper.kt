/*
 * Stands in for a video ad that is attached later through attachVad. Load, close and load-error
 * events are published on EventHub under eventBase as Triple(event, this wrapper, payload). Show,
 * show-error and reward events, clicks and revenue go to the attached ad instead, with revenue
 * info relabelled to this wrapper's platformName. Before attachVad these forwarded calls do
 * nothing, while reading adUnit throws.
 */
package app.core

import kotlinx.atomicfu.atomic

class VideoAdWrapper(
    eventBase: Int,
    expires: Int,
    override val platformName: String,
    override val adType: String,
    override val unionId: String
) : AdLoadable(eventBase, expires) {

    val vadRef = atomic<AdLoadable?>(null)


    override val adUnit: AdUnitRecord get() = vadRef.value!!.adUnit

    override fun sendEvent(event: VideoAdEvent, payload: Any?) {
        when (event) {
            VideoAdEvent.VideoPlatformLoad,
            VideoAdEvent.VideoPlatformClose,
            VideoAdEvent.VideoPlatformLoadError ->
                EventHub.send(eventBase, Triple(event, this, payload), true)

            VideoAdEvent.VideoPlatformShow -> {
                val p = if (payload is AdRevenueInfo) {
                    withPlatformName(payload)
                } else payload
                vadRef.value?.sendEvent(event, p)
            }

            VideoAdEvent.VideoPlatformShowError,
            VideoAdEvent.VideoPlatformReward ->
                vadRef.value?.sendEvent(event, payload)

            else -> {}
        }
    }

    override fun reportClick(adv: AdRevenueInfo) {
        vadRef.value?.reportClick(withPlatformName(adv))
    }

    override fun reportRevenue(adv: AdRevenueInfo) {
        vadRef.value?.reportRevenue(withPlatformName(adv))
    }

    /**
     * Returns adv itself when its network already matches. Otherwise it returns a copy that
     * differs only in network.
     */
    private fun withPlatformName(adv: AdRevenueInfo): AdRevenueInfo =
        if (adv.network == platformName) adv
        else AdRevenueInfo(
            platformName,
            adv.placement,
            adv.revenue,
            adv.precision,
            adv.currency
        )

    fun attachVad(vad: AdLoadable) {
        // The reference is set before cacheAd so that adUnit and forwarded calls already reach vad
        // while cacheAd runs.
        vadRef.value = vad
        vad.cacheAd(this)
    }

    fun reportLoadError(error: Throwable, count: Int) {
        // A null error message appears as "guard load fail,null", and count is logged unchanged.
        LogReporter.logWithPath(
            ApiEndpoints.instance.getCache(), "/flowsdk/ad",
            mapOf(
                "union" to AdEventHub.platformCode(platformName),
                "code" to unionId,
                "event" to "error",
                "data" to mapOf(
                    "adtype" to adType,
                    "msg" to "guard load fail," + error.message,
                    "event" to "stuff",
                    "count" to count
                )
            )
        )
    }
}
