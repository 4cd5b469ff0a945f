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
    private val createdAt = AdEventHub.newUniqueId()

    override fun getAppId(): String {
        return platformName
    }

    override fun getAppKey(): String {
        return unionId
    }

    override fun getUnitId(): String {
        return createdAt
    }

    override fun getPlacementId(): String {
        return valueRef.value
    }

    override fun getUnionId(): String {
        return adType
    }

    /**
     * getPlacementId returns "" until setCurrentValue is called.
     */
    private val valueRef = atomic("")

    fun setCurrentValue(value: String) {
        valueRef.value = value
    }
}
