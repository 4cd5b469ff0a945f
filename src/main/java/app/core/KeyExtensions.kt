package app.core

/**
 * Additional cache keys defined as extensions.
 *
 * @see CacheKeys for the core keys.
 */
val CacheKeys.adId: String get() = "ad_id"
/**
 * These are getters, not const, so they can't be used where a compile-time constant is required.
 */
val CacheKeys.hwRegion: String get() = "hw_region"
val CacheKeys.installReferrer: String get() = "install_ref"
