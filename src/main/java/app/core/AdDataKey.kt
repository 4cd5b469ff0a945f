package app.core

/**
 * Keys for user and ad tracking data.
 */
enum class AdDataKey {
    /**
     * Ordinals follow declaration order. Inserting or reordering entries shifts them.
     */
    UserMethod,

    UserRegTime,

    UserId,

    AdPlatform,

    AdSource,

    AdFormat,

    AdUnitName,

    AdPrecision,

    AdPlacement,

    Value,

    Currency,
}
