/*
 * Interface exposing an ad unit's platform name and identifier strings as getters.
 */
package app.core

interface AdUnitInfo {
    fun getPlatformName(): String

    fun getUnionId(): String

    fun getInstanceId(): String

    fun getPlacementId(): String

    fun getAdType(): String
}
