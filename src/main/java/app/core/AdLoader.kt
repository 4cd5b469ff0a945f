/*
 * Loads and shows ads from one provider, tracking each union id through three collections: a cache
 * of loaded ads, a set of in-flight loads and a set of ads on screen. preload answers from the
 * ready flag or the cache, or else creates an Ad, asks the platform to load it and arms a timeout.
 * The platform success and error callbacks and the timeout each post the result on the preload
 * event. callShow listens on that preload event, marks the ad as showing and dispatches it. Close
 * and show-error callbacks then post the outcome on the show event.
 */
package app.core

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * baseEventId is the base for every event code this loader posts, offset by AdEvent ordinal.
 */
abstract class AdLoader(
    protected val platform:AdProvider,
    private val adType:String,
    private val baseEventId: Int

) :AdLifecycle {

    /**
     * Substituted whenever a request arrives with an empty unionId.
     */
    protected abstract val defaultUnionId :String

    protected val logger= Logger(this::class)
    /**
     * When null, a failed load is reported as a failure with no retry, the load timeout is 60
     * seconds, and callShow must never receive a VideoAdWrapper result because it dereferences
     * this with !!.
     */
    protected abstract val scheduler:RetryScheduler?

    private val preloadEvent=eventCode(AdEvent.VideoPreload)
    protected val showEvent=eventCode(AdEvent.VideoShow)
    private val cache= mutableMapOf<String,Ad>()
    /**
     * Union ids with a load in flight. Removing an entry claims the outcome, so only the first of
     * load success, load error or timeout acts on it. Later ones find the entry gone.
     */
    private val loading= mutableSetOf<String>()
    /**
     * Union ids currently on screen. Close and show-error only post on showEvent for ids found
     * here.
     */
    protected val showing= mutableSetOf<String>()

    /**
     * Preloads ads that are in cache but expired or invalid.
     * It posts tasks to the event bus to request fresh preloads.
     */
    override fun refreshCache() {
        // The loop only posts tasks and leaves the cache unchanged, so iterating it directly does
        // not hit a concurrent modification.
        for((key, ad) in cache){

            //If ad is valid, do nothing.
            if(ad.isValid(true)) continue

            // request preload and keep original ad in cache
            EventBus.postEvent(PreloadTask(preloadEvent, PreloadRequest(ad.key,false),null))
        }

    }

    protected fun onPlatformShow(ret: Int, data: Pair<Ad, AdRevenueInfo>, context: EventContext) = onShowSucceeded(ret, data, context)
    protected fun onShowSucceeded(ret:Int,data:Pair<Ad,AdRevenueInfo>,context: EventContext) {
        val ad=data.first

        logger.logDebug { "onPlatformShow-${ad.key}" }

        //ANALYTICS: view ad
        Analytics.instance.report(
            "view", ad.adUnit,

            mutableMapOf(

                "pname" to ad.pname,
                "runion" to data.second.network,
                "rcode" to data.second.placement
            ))

        // Stores the revenue info that onPlatformClose later reads back as ad.data for the play
        // report.
        ad.updateData(data.second)

        context.queue.deactivateEvents(ret)

    }

    /**
     * For example, with baseEventId 1000 and an event whose ordinal is 3, the code is 1003.
     * Loaders therefore need base ids far enough apart that these ranges do not overlap.
     */
    protected fun eventCode(event: AdEvent) = baseEventId + event.ordinal

    /** The handler builders' named-argument forms (VideoAdHandler). */
    protected fun <T> CallbackEventHandler(code: Int, handler: (Int, T, EventContext) -> Unit) = app.core.CallbackEventHandler<T>(event = code, func = handler)
    protected fun <T> TypedEventHandler(code: Int, handler: (Int, T, EventContext) -> Unit) = app.core.TypedEventHandler<T>(event = code, func = handler)
    protected fun eventId(event: AdEvent) = eventCode(event)
    protected val AdEvent.eventCode get() = eventCode(this)
    protected val callbackId get() = showEvent

    /**
     * With showing true, a successful preload result carries the Ad itself and takes it out of the
     * cache. With false, it carries only the key and the ad stays cached.
     */
    open class PreloadRequest(
        val unionId:String,
        val showing:Boolean
    )

    // carry pname with the request
    open class ShowRequest(
        unionId:String,
        val pname:String,
        val skipLoading:Boolean=false
    ) : PreloadRequest(unionId,true)

    /**
     * removed is true when the caller has already claimed the loading entry, as the timeout does.
     * Otherwise this method claims the entry itself, and if it is already gone only the analytics
     * error is sent.
     */
    private fun reportLoadFailure(ad:Ad,err:String,removed:Boolean){
        Analytics.instance.report(
            "error",ad.adUnit,

            mutableMapOf(

                "msg" to err,
                "event" to "stuff"
            )
        )
        if(removed==false && !loading.remove(ad.unionId)) return

        /**
         * On success, the ad is posted exactly as a normal load success would post it. On failure,
         * a missing token or a provider that is not cached-only yields AdFail. Otherwise a
         * non-showing request still gets Success with the key, though nothing is cached. A showing
         * request gets its result set to ShowFailure(token), which callShow routes to
         * platform.onAdBound.
         */
        val onGuardResult: (Boolean) -> Unit = { success ->

            if(success){
                if(!ad.isShowing){
                    cache[ad.key]=ad
                    EventBus.postAll(preloadEvent, 1, ResTextKey.Success.ordinal, ad.key)
                } else {
                    EventBus.postAll(preloadEvent, 1, ResTextKey.Success.ordinal, ad)
                }

            }
            else {

                val token = AppContext.instance.token.value

                if (token.isNullOrEmpty() || !platform.isCachedOnly()){

                    EventBus.postAll(preloadEvent, 0, ResTextKey.AdFail.ordinal, ad.key)
                }
                else if(!ad.isShowing){
                    EventBus.postAll(preloadEvent, 1, ResTextKey.Success.ordinal, ad.key)
                }
                else {
                    ad.applyResult(ShowFailure(token))

                    Analytics.instance.report(
                        "stuff", ad.adUnit,

                        mutableMapOf(
                             )
                    )

                    EventBus.postAll(preloadEvent, 1, ResTextKey.Success.ordinal, ad)
                }
            }
        }

        val scheduler=this.scheduler

        if(scheduler!=null){

            // Whatever is left of a 60 second budget counted from ad.startTime. For example, an ad
            // started 45000 ms ago leaves 15000 ms. The value goes negative once more than 60 s
            // have passed.
            val remainingTimeout = (60000 - (Clock.currentTimeMillis() - ad.startTime))

            scheduler.tryShowAd(ad,remainingTimeout,baseEventId,onGuardResult)

        }else{
            onGuardResult(false)
        }
    }

    protected fun callPreload(ret: Int, options: PreloadRequest, context: EventContext) = preload(ret, options, context)
    protected fun preload(ret: Int, options:PreloadRequest, context: EventContext) {

        AdEventHub.scheduleFlush()

        val unionId=options.unionId.ifEmpty { defaultUnionId }

        logger.logDebug { "callPreload-${unionId}" }

        // While the ready flag is set, the request succeeds at once with the bare unionId and
        // nothing is loaded. callShow does the same.
        if(AppContext.instance.ready.value){
            logger.logDebug { "callPreload-${unionId},screen" }
            EventBus.postAll(ret, 1, ResTextKey.Success.ordinal, unionId)
            return
        }

        //Try to get Ad from cache, else create into cache.
        val ad=cache[unionId]

        // A showing request takes ownership of a valid cached ad by removing it, so one cached ad
        // cannot be handed to two shows.
        if (ad!=null && ad.isValid()){
            logger.logDebug { "callPreload-${unionId},cache" }
            EventBus.postAll(ret, 1, ResTextKey.Success.ordinal, if(options.showing) { cache.remove(unionId);ad } else { ad.key } )
            return
        }

        //::Expired:: remove the ad from cache if it exists
        cache.remove(unionId)

        // The timeout is 40 seconds when the scheduler reports a ready option and 60 otherwise. A
        // null scheduler gives null in the when, which falls to else.
        val newAd=Ad(
            AdUnitRecord(platform.name, adType, unionId),
            baseEventId,
            options.showing,
            (when (scheduler?.hasReadyOption()) {
                true -> 40.0
                else -> 60.0
            }).toDuration(DurationUnit.SECONDS)
        )

        logger.logDebug { "callPreload-${unionId},loading" }

        // This is a set, so a second preload of the same id before the first finishes adds
        // nothing. Whichever completion comes first claims the single entry.
        loading.add(newAd.unionId)

        //ANALYTICS: request ad
        Analytics.instance.report(
            "request", newAd.adUnit,

            mutableMapOf(

            ))

        platform.loadAd(newAd)

        // If success or error already removed the entry, the timer does nothing. Otherwise it
        // claims the entry and reports a timeout failure, passing removed=true.
        ThreadUtil.instance.postDelayed(newAd.timeout) {

            if(!loading.remove(newAd.unionId)) return@postDelayed

            logger.logDebug { "callPreload-${unionId},timeout" }

            reportLoadFailure(newAd,"load timeout,${newAd.timeout.inWholeSeconds}",true)
        }
    }

    protected fun onPlatformLoad(ret: Int, data: Pair<Ad, Any?>, context: EventContext) = onLoadSucceeded(ret, data, context)
    protected fun onLoadSucceeded(ret: Int, data: Pair<Ad, Any?> ,context: EventContext) {
        val ad=data.first

        logger.logDebug { "onPlatformLoad-${ad.key}" }

        // A result arriving after a timeout or error has claimed the entry is dropped unused.
        if(!loading.remove(ad.unionId)) {
            context.queue.deactivateEvents(ret)
            return
        }

        //ANALYTICS: platform load ad
        Analytics.instance.report(
            "stuff", ad.adUnit,

            mutableMapOf(

                   ))

        ad.applyResult(data.second)

        // Non-showing loads are cached and announced by key. Showing loads are handed straight to
        // the waiting callShow listener.
        if(!ad.isShowing){
            cache[ad.key]=ad
            EventBus.postAll(preloadEvent, 1, ResTextKey.Success.ordinal, ad.key)
        }
        else {
            EventBus.postAll(preloadEvent, 1, ResTextKey.Success.ordinal, ad)
        }

        context.queue.deactivateEvents(ret)
    }

    /**
     * Shows an ad for the request, loading it through the preload event first.
     * @param ret, event id for result
     * @param options
     */
    protected open fun callShow(ret: Int, options: ShowRequest, context: EventContext) {
        val unionId=options.unionId.ifEmpty { defaultUnionId }

        logger.logDebug { "callShow-${unionId}" }

        if(AppContext.instance.ready.value){
            logger.logDebug { "callShow-${unionId},screen" }
            EventBus.postAll(ret, 1, ResTextKey.Success.ordinal, unionId)
            return
        }

        // The popup is dismissed in the listener below under the same skipLoading check, so the
        // two stay paired.
        if(!options.skipLoading) AppSetup.showPopup()


        // ShowRequest always has showing=true, so a successful result here carries the Ad, not
        // its key.
        EventBus.register(preloadEvent, options){ result,_,data: Any? ->

            if(!options.skipLoading) AppSetup.dismissDialog()

            // Subclasses can consume a result here. The popup has already been dismissed at that
            // point.
            if(handleExtra(result,data)) return@register

            if(result!=1){
                //:: Fail to call
                EventBus.postAll(ret, 0, ResTextKey.AdFail.ordinal, unionId)
            }
            else{

                // The cast holds because a ShowRequest is a PreloadRequest with showing=true, so
                // success data is the Ad.
                data as Ad

                data.stateRef.value=data.ShowState(options.pname)

                // Registering the id here is what lets onPlatformClose and onShowFailed report on
                // showEvent.
                showing.add(data.unionId)

                val loaded=data.result

                // A scheduler-guarded ad, a token-based ShowFailure and a normal platform ad each
                // take their own path to the screen.
                if(loaded is VideoAdWrapper){
                    scheduler!!.dispatchGuardAd(data,loaded)
                }
                else if(loaded is ShowFailure){
                    platform.onAdBound(data,loaded)
                }
                else platform.showAd(data)

            }
        }
    }

    /**
     * By default nothing is intercepted and every result falls through to the normal handling in
     * callShow.
     */
    protected open fun handleExtra(ret: Int,data:Any?):Boolean{
        return false
    }

    /**
     * The revenue fields fall back to empty strings when onShowSucceeded never stored data for
     * this ad.
     */
    protected open fun onPlatformClose(ret: Int, ad: Ad, context: EventContext) {
        logger.logDebug { "onPlatformClose-${ad.key}" }

        val data=ad.data

        Analytics.instance.report(
            "play", ad.adUnit,

            mutableMapOf(
                "pname" to ad.pname,
                "runion" to (data?.network ?: ""),
                "rcode" to (data?.placement ?: ""),
                "spent" to ad.elapsedTime
            ))

        // Removing the id first means a repeated close, or a close after a show error, posts
        // nothing more.
        if(showing.contains(ad.unionId)){
            showing.remove(ad.unionId)
            EventBus.postAll(showEvent, 1, ResTextKey.Success.ordinal, ad.key)
        }

        context.queue.deactivateEvents(ret)
    }

    protected fun onPlatformLoadError(ret: Int, data: Pair<Ad, Throwable>, context: EventContext) = onLoadFailed(ret, data, context)
    protected fun onLoadFailed(ret: Int, data: Pair<Ad, Throwable> ,context: EventContext) {

        val ad=data.first
        logger.logDebug { "onPlatformLoadError-${ad.key},error=${data.second.message}" }

        // Passes removed=false so reportLoadFailure claims the loading entry itself and ignores
        // errors that arrive after a timeout.
        reportLoadFailure(ad, "load fail,${data.second.message}", false)
        context.queue.deactivateEvents(ret)


    }

    protected fun onPlatformShowError(ret: Int, data: Pair<Ad, Throwable>, context: EventContext) = onShowFailed(ret, data, context)
    protected fun onShowFailed(ret: Int, data: Pair<Ad, Throwable> ,context: EventContext) {

        val ad=data.first

        logger.logDebug { "onPlatformShowError-${ad.key},error=${data.second.message}" }

        Analytics.instance.report(
            "error",ad.adUnit,

            mutableMapOf(

                "msg" to "show fail,${data.second.message}",
                "event" to "view"
            ))

        // As in onPlatformClose, only an ad still marked showing produces a showEvent failure, and
        // only once.
        if(showing.contains(ad.unionId)){
            showing.remove(ad.unionId)
            EventBus.postAll(showEvent, 0, ResTextKey.AdFail.ordinal, ad.key)
        }

        context.queue.deactivateEvents(ret)
    }
}
