package app.core

import com.f.a.Foocats_BannerOptions
import kotlinx.atomicfu.atomic

/**
 * Banner ad unit info for a specific platform.
 */
class BannerAdPlatform(
    internal val options: Foocats_BannerOptions,
    private val platformName: String
) : AdUnitInfo {

    /**
     * Atomic so threads setting and reading these share a single current value.
     */
    val initialized = atomic(false)
    val adView = atomic<Any?>(null)

    // Falls back to the app's banner union id when the options carry no union id
    private val unionId: String = options.unionId.ifEmpty {
        // Evaluated once at construction, so later changes to the service are not picked up.
        ApiEndpoints.instance.getService().adBannerUnionId
    }

    override fun getPlacementId(): String = options.pname
    override fun getPlatformName(): String = platformName

    override fun getUnionId(): String = unionId

    /**
     * A fixed value, independent of options.unionId.
     */
    override fun getAdType(): String = "4"

    /**
     * A fresh id on every call; callers needing a stable id must keep the first one.
     */
    override fun getInstanceId(): String = AdEventHub.newUniqueId()
}
