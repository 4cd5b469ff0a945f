/*
 * Keeps two MMKV-backed product caches. The first maps a productId to a numeric type; it is loaded
 * once from JSON and written back asynchronously by putTypes. The second holds per-product locale
 * pairs, stored as "num^currency" strings and memoised in memory. putType changes only the
 * in-memory map and reaches storage with the next putTypes call that changes an entry.
 */
package app.core

import kotlinx.serialization.json.JsonPrimitive

class ProductTypeRegistry {

    companion object {
        const val TYPE_PRIMARY = 1
        const val TYPE_SECONDARY = 2
        const val TYPE_TERTIARY = 3
    }

    // 获取缓存产品数据
    private val typesCache: Lazy<MutableMap<String, Int>> = lazy {
        // A missing or empty string gives an empty map. Entries that are not primitives, or that
        // asLongOrNull rejects, are dropped, and accepted longs are narrowed with toInt.
        MmkvStore.getInstance().getString(CacheKeys.productTypesKey)?.takeIf { it.isNotEmpty() }?.let {
            JsonUtils.parseJsonObject(it)?.mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.let { num ->
                    JsonHelpers.asLongOrNull(num)?.let { i -> k to i.toInt() }
                }
            }?.toMap(mutableMapOf()) ?: mutableMapOf()
        } ?: mutableMapOf()
    }
    private val types: MutableMap<String, Int> get() = typesCache.value

    /** Returns the product IDs of the given numeric product type. type=0 returns all. */
    fun getIdsByType(type: Int): List<String> =
        types.entries.filter { type == 0 || it.value == type }
            .map { it.key }

    /** Returns internal numeric product type */
    fun getTypeById(id: String) = types[id]

    /** Updates internal numeric product type */
    fun putType(id: String, type: Int) {
        types[id] = type
    }

    /** Cached product locales */
    private val localeCache = mutableMapOf<String, Pair<String, String>>()
    fun getLocale(id: String): Pair<String, String>? =
        localeCache[id] ?: MmkvStore.getInstance().getString(
            CacheKeys.getProductLocaleKey(id)
        )?.let {
            // limit = 2 keeps any later '^' in the currency part, so "1.99^a^b" gives ("1.99",
            // "a^b"). Malformed values return null and are not cached, so they are read again on
            // every call.
            val parts = it.split('^', limit = 2)
            if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty())
                parts[0] to parts[1].also { c -> localeCache[id] = parts[0] to c }
            else null
        }

    fun putLocale(locale: PlatformProduct) {
        val key = CacheKeys.getProductLocaleKey(locale.id2)
        val value = "${locale.num2}^${locale.currency2}"
        localeCache[locale.id2] = locale.num2 to locale.currency2
        MmkvStore.getInstance().putString(key, value)
    }

    /**
     * keep becomes true only for new or changed entries. Updating {a:1} with {a:1, b:2} writes
     * {a:1, b:2} once, while passing {a:1} again writes nothing.
     */
    fun putTypes(map: Map<String, Int>) {
        var keep = false
        map.forEach { (k, v2) ->
            types[k]?.let {
                if (it == v2) return@forEach
                else {
                    types[k] = v2
                }
            } ?: let { types[k] = v2 }
            keep = true
        }
        if (keep) {
            // The map is copied before the background write so that later changes to types cannot
            // alter what is serialised.
            val snapshot = types.toMap()
            ThreadUtil.instance.executeAsync {
                MmkvStore.getInstance().putString(
                    CacheKeys.productTypesKey,
                    JsonHelpers.mapToJson(snapshot).toString()
                )
            }
        }
    }
}
