package app.core

/**
 * Cache key constants and key builders.
 */
object CacheKeys {
    val instance: CacheKeys get() = this
    // Key prefixes
    private const val tranNonePrefix = "tran_none_"
    /**
     * Prefixes are joined to ids with no separator, e.g. id "gem_10" becomes
     * "product_locale_gem_10".
     */
    private const val productLocalePrefix = "product_locale_"

    /**
     * Cache key for the product type mapping.
     * Stores a JSON object of productId → numeric type.
     */
    const val productTypesKey = "product_types"

    /**
     * Cache key for the first open time.
     */
    const val fopenTimeKey = "fopen_time"

    /**
     * Cache key for the device ID.
     */
    const val deviceIdKey = "device_id"

    /**
     * Cache key for the device UID.
     */
    const val deviceUidKey = "device_uid"

    /**
     * Prefix for existing-user cache keys.
     * Full key format: "existed_<uid>"
     */
    private const val existedPrefix = "existed_"

    /**
     * Cache key for social auth bound status.
     */
    const val socialBoundKey = "social_bound"

    /**
     * Cache key for invite reward dedup.
     */
    const val socialInviteRewardedKey = "social_invite_rewarded"
    // === Methods ===
    fun getTranKey(tran: Transaction): String = "$tranNonePrefix${tran.key}"
    fun getProductLocaleKey(id: String) = "$productLocalePrefix$id"
    /**
     * Example: uid "u1" gives "existed_u1".
     */
    fun getExistedKey(uid: String) = "$existedPrefix$uid"

    /**
     * Prefix for cached remote URL keys.
     * Full key format: "remote_url_<uid>^<roleId>"
     */
    private const val remoteUrlPrefix = "remote_url_"

    /**
     * Example: uid "u1", roleId "r2" gives "remote_url_u1^r2".
     */
    fun getRemoteUrlKey(uid: String, roleId: String) = "$remoteUrlPrefix$uid^$roleId"
}
