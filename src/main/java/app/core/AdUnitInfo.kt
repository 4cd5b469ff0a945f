package app.core

/**
 * Identifiers for a single ad unit, each returned as a non-null string.
 */
interface AdUnitInfo {
    fun getAppId(): String

    fun getAppKey(): String

    fun getUnitId(): String

    fun getPlacementId(): String

    fun getUnionId(): String
}
