/*
 * Sends ad events two ways: report logs each event to the cache endpoint under /flowsdk/ad, and
 * the revenue and click paths also dispatch typed events through EventDispatcher. reportRevenue
 * and reportClick build the field map, and report adds the ad type and instance id to it. The
 * dispatch runs after the server log.
 */
package app.core

object AdEventTracker {
    /**
     * Keys are ad types. An unlisted id gives an empty format.
     */
    val formatNames = mapOf(
        "1" to "app_open",
        "3" to "interstitial",
        "6" to "rewarded_video",
        "4" to "banner"
    )

    /**
     * Writes adtype and id into the caller's map, replacing any entries with those names, then
     * nests that map under data next to the platform code from AdEventHub.
     */
    fun report(event: String, ad: AdUnitInfo, data: MutableMap<String, String>) {
        data["adtype"] = ad.adType
        data["id"] = ad.instanceId
        LogReporter.logWithPath(ApiEndpoints.cache, "/flowsdk/ad", mapOf(
            "union" to AdEventHub.platformCode(ad.platformName),
            "code" to ad.unionId,
            "event" to event,
            "data" to data
        ))
    }

    /**
     * recpm scales per-impression revenue to per-thousand before formatting to 4 places, so 0.0025
     * becomes 2.5; missing revenue or precision goes to the server as an empty string.
     */
    fun reportRevenue(ad: AdUnitInfo, data: AdRevenueInfo) {
        // report to server
        report("revenue", ad, mutableMapOf(
            "pname" to ad.placementId,
            "runion" to data.networkKey,
            "rcode" to data.placement,
            "recpm" to (data.revenue?.let { KString.formatDecimal(it * 1000, 4) } ?: ""),
            "precision" to (data.precision ?: ""),
            "currency" to data.currency
        ))
        // dispatch the revenue event unless opted out
        if (!AppContext.optOut.value) {
            // Value carries the unscaled revenue, with 0.0 when revenue is absent.
            EventDispatcher.dispatch(EventType.AdRevenue, mapOf(
                AdDataKey.AdPlatform to ad.platformName,
                AdDataKey.AdSource to data.network,
                AdDataKey.AdFormat to (formatNames[ad.adType] ?: ""),
                AdDataKey.AdUnitName to ad.unionId,
                AdDataKey.AdPrecision to (data.precision ?: ""),
                AdDataKey.AdPlacement to data.placement,
                AdDataKey.Value to (data.revenue ?: 0.0),
                AdDataKey.Currency to data.currency
            ))
        }
    }

    fun reportClick(ad: AdUnitInfo, data: AdRevenueInfo) {
        report("click", ad, mutableMapOf(
            "pname" to ad.placementId,
            "runion" to data.networkKey,
            "rcode" to data.placement
        ))
        // Unlike the revenue dispatch, the click dispatch is not gated on optOut.
        EventDispatcher.dispatch(EventType.AdClick, mapOf(
            AdDataKey.AdPlatform to ad.platformName,
            AdDataKey.AdFormat to (formatNames[ad.adType] ?: ""),
            AdDataKey.AdUnitName to ad.unionId
        ))
    }
}
