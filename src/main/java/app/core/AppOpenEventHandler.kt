/*
 * Runs app-open ads through the shared AdLoader flow with AdMobAppOpenPlatform, and adds a small
 * state machine so an app-open stop can cancel a pending show. interceptors routes preload, show,
 * platform results and AdOpenAppStop to handlers. Preload waits for OnCreate and OnBecomeActive,
 * while show waits only for OnCreate. callShow records the requested unionId, and onAppOpenStop
 * reports that show as failed and marks it interrupted.
 */
package app.core

class AppOpenEventHandler(base: Int) : AdLoader(
    AdMobAppOpenPlatform(),
    "1",
    base
), HandlerProvider {
    private var retryScheduler: RetryScheduler? = null

    // 0: idle, 1: show requested, 2: show interrupted by an app-open stop
    private var showState = 0
    private var pendingShowId: String? = null

    override val interceptors: List<EventHandler<*, *>> get() = listOf(
        CallbackEventHandler(AdEvent.VideoPreload.eventCode, ::callPreload).requireEvents(
            SdkEvent.OnCreate.ordinal,
            SdkEvent.OnBecomeActive.ordinal
        ),
        TypedEventHandler(AdEvent.VideoPlatformLoadError.eventCode, ::onPlatformLoadError),
        TypedEventHandler(AdEvent.VideoPlatformLoad.eventCode, ::onPlatformLoad),
        CallbackEventHandler(AdEvent.VideoShow.eventCode, ::callShow).requireEvents(
            SdkEvent.OnCreate.ordinal,
        ),
        TypedEventHandler(AdEvent.VideoPlatformShowError.eventCode, ::onPlatformShowError),
        TypedEventHandler(AdEvent.VideoPlatformShow.eventCode, ::onPlatformShow),
        TypedEventHandler(AdEvent.VideoPlatformClose.eventCode, ::onPlatformClose),
        TypedEventHandler(SdkEvent.AdOpenAppStop.ordinal, ::onAppOpenStop),
    )

    override val defaultUnionId get(): String = ApiEndpoints.service.adAppOpenUnionId
    override val scheduler: RetryScheduler? get() = retryScheduler

    override fun callShow(code: Int, value: ShowRequest, ctx: EventHandlerContext) {
        // When skipShowState is set, the show is reported with ok = 1 straight away, and the
        // platform is never asked to show.
        if (AppContext.skipShowState().value) {
            logger.logDebugLazy { "callShow-${value.unionId},screen" }
            EventBus.postAll(
                code = code,
                ok = 1,
                fail = ResTextKey.Success.ordinal,
                id = value.unionId
            )
        } else {
            showState = 1
            pendingShowId = value.unionId

            super.callShow(code, value, ctx)
        }
    }

    override fun handleExtra(code: Int, data: Any?): Boolean {
        // Returns true only while showState is 2. Any other state is reset to idle. State 2 is
        // kept until the next callShow sets it to 1.
        return if (showState != 2) {
            showState = 0
            pendingShowId = null
            false
        } else {
            true
        }
    }

    private fun onAppOpenStop(event: Int, data: Any?, ctx: EventHandlerContext) {
        // Only a show in flight (state 1) is cancelled. Its failure is posted under showEvent with
        // AdAppOpenStop as the reason, using an empty id if none was recorded.
        if (showState == 1) {
            EventBus.postAll(
                code = showEvent,
                ok = 0,
                fail = ResTextKey.AdAppOpenStop.ordinal,
                id = pendingShowId ?: ""
            )

            showState = 2
            pendingShowId = null
        }
    }
}
