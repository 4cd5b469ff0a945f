package app.core

/**
 * The names the ad files call, each joined to the class or member that does the work.
 */

typealias AdEvent = VideoAdEvent
typealias AppLovinInterstitialAdapter = VideoAdPlatform
typealias Analytics = AdEventTracker
typealias ParamMap = Map<AdDataKey, Any?>
typealias PreloadTask = Envelope<AdLoader.PreloadRequest, Any?>

/** AdRevenueInfo built under its other parameter names (FullScreenListener, InterstitialLoadCallback). */
fun AdEventData(adPlatform: String, unionId: String, revenue: Double? = null, revenuePrecision: String? = null, currencyCode: String = "USD") =
    AdRevenueInfo(adPlatform, unionId, revenue, revenuePrecision, currencyCode)

val AdEventTracker.instance get() = this

/** AdUnitInfo read in property form. */
val AdUnitInfo.platformName get() = getPlatformName()
val AdUnitInfo.unionId get() = getUnionId()
val AdUnitInfo.instanceId get() = getInstanceId()
val AdUnitInfo.placementId get() = getPlacementId()
val AdUnitInfo.adType get() = getAdType()


/** The parts of AdLoadable.buildCacheKey: device id, user id, channel and the AppsFlyer id. */
fun DeviceInfo.installId() = did
fun DeviceInfo.userId() = ApiEndpoints.tracker.uid
fun DeviceInfo.channel() = channelId()
fun AuthStateStore.trackingId() = ApiEndpoints.store.afid

fun EventHub.postAll(code: Int, ok: Int, fail: Int, id: Any?) = postAll(event = code, ret = ok, text = fail, data = id)

/** Recording-screen mode: ads answer success at once and show nothing. */
val AppContext.ready get() = ApiEndpoints.ready
val AppContext.isReady get() = ApiEndpoints.ready
fun AppContext.skipShowState() = ApiEndpoints.ready

/** Remote-config skip_third_adrevenue: revenue goes to the SDK's server only. */
val AppContext.optOut get() = ApiEndpoints.skipThirdAdRevenue

val ApiEndpoints.appsFlyerDevKey get() = service.afDevKey
