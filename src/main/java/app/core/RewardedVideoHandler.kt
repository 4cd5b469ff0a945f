/*
 * Drives a rewarded video ad through its preload, show, reward and close events on top of
 * AdLoader. interceptors routes each platform event to its handler and lets preload and show
 * requests through only in the Init state. onPlatformReward marks the ad completed, so the later
 * close reports success instead of a reward failure.
 */
package app.core

class RewardedVideoHandler(eventBase: Int) : AdLoader(MaxRewardedProvider(), "6", eventBase), HandlerProvider {

    /**
     * The getter builds a new handler list on each read.
     */
    override val interceptors: List<EventHandler<*, *>>
        get() = listOf(
            StateEventHandler(eventId(VideoAdEvent.VideoPreload), this::callPreload)
                .onlyInStates(SdkEvent.Init.ordinal),
            SimpleEventHandler(eventId(VideoAdEvent.VideoPlatformLoadError), this::onPlatformLoadError),
            SimpleEventHandler(eventId(VideoAdEvent.VideoPlatformLoad), this::onPlatformLoad),
            StateEventHandler(eventId(VideoAdEvent.VideoShow), this::callShow)
                .onlyInStates(SdkEvent.Init.ordinal),
            SimpleEventHandler(eventId(VideoAdEvent.VideoPlatformShowError), this::onPlatformShowError),
            SimpleEventHandler(eventId(VideoAdEvent.VideoPlatformShow), this::onPlatformShow),
            SimpleEventHandler(eventId(VideoAdEvent.VideoPlatformReward), this::onPlatformReward),
            SimpleEventHandler(eventId(VideoAdEvent.VideoPlatformClose), this::onPlatformClose)
        )

    override val scheduler: RetryScheduler get() {
        return MaxRewardedProvider.defaultGuard()
    }

    override val defaultUnionId: String get() {
        return ApiEndpoints.service.adRewardUnionId
    }

    /**
     * The play event is tracked on every close, with network and placement left empty when the ad
     * has no data. After the one-time result, the close event is deactivated on the queue whether
     * or not a result went out.
     */
    override fun onPlatformClose(event: Int, ad: Ad, context: EventHandlerContext) {
        logger.logDebugLazy { "onPlatformClose-${ad.requestId}" }
        val payload = ad.data
        kotlin.run {
            val network = payload?.network ?: ""
            val pid = payload?.placement ?: ""
            AdEventTracker.report(
                "play",
                ad.adUnit,
                mutableMapOf(
                    "pname" to ad.pname,
                    "runion" to network,
                    "rcode" to pid,
                    "spent" to ad.elapsedTime,
                )
            )
        }
        // Report the outcome only once per shown ad: 1 when the reward was granted, 0 otherwise
        if (showing.remove(ad.id)) {
            // A close with no reward event before it reports 0 with AdRewardFail.
            val rewarded = ad.isCompleted()
            EventHub.sendResult(
                callbackId,
                if (rewarded) 1 else 0,
                (if (rewarded) ResTextKey.Success else ResTextKey.AdRewardFail).ordinal,
                ad.requestId
            )
        }
        context.queue.deactivateEvents(event)
    }

    private fun onPlatformReward(event: Int, ad: Ad, context: EventHandlerContext) {
        ad.markCompleted()
    }

}
