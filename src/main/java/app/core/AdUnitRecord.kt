/*
 * Implements AdUnitInfo as a fixed record of platform name, ad type and union id. It also holds an
 * id drawn from AdEventHub at construction and a placement value that setCurrentValue may change
 * later.
 */
package app.core

import kotlinx.atomicfu.atomic

class AdUnitRecord(
    private val platformName: String,
    private val adType: String,
    private val unionId: String,
) : AdUnitInfo {
    private val instanceId = AdEventHub.newUniqueId()

    override fun getPlatformName(): String {
        return platformName
    }

    override fun getUnionId(): String {
        return unionId
    }

    override fun getInstanceId(): String {
        return instanceId
    }

    override fun getPlacementId(): String {
        return placementRef.value
    }

    override fun getAdType(): String {
        return adType
    }

    /**
     * Atomic, so getPlacementId sees a value set from another thread. It reads "" until
     * setCurrentValue runs.
     */
    private val placementRef = atomic("")

    fun setCurrentValue(value: String) {
        placementRef.value = value
    }
}
