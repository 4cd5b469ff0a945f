package app.core

import kotlinx.atomicfu.atomic

/**
 * Getter names do not match the fields they return: getAppKey returns unionId, getUnionId returns
 * adType, and getUnitId returns the per-instance id.
 */
class AdUnitRecord(
    private val platformName: String,
    private val adType: String,
    private val unionId: String,
) : AdUnitInfo {
    private val instanceId = AdEventHub.newUniqueId()

    override fun getAppId(): String {
        return platformName
    }

    override fun getAppKey(): String {
        return unionId
    }

    override fun getUnitId(): String {
        return instanceId
    }

    override fun getPlacementId(): String {
        return placementRef.value
    }

    override fun getUnionId(): String {
        return adType
    }

    /**
     * getPlacementId returns "" until setCurrentValue is called.
     */
    private val placementRef = atomic("")

    fun setCurrentValue(value: String) {
        placementRef.value = value
    }
}
