/*
 * Keeps the signed-in user's session fields in atomic slots, so any thread can read or write one
 * field without a lock. The expiry pair is a single atomic reference, so its timestamp and flag
 * are always replaced together. The extra read-only and delegated properties are other names that
 * reach the same slots. clear() returns everything to the signed-out state: every slot null and
 * expiry (0, true).
 */
package app.core

import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.atomicArrayOfNulls

class AuthStateStore {

    /**
     * Slots 0 to 5 hold uid, token, country, region, nickname and headUrl. Each slot is
     * atomic on its own, but not together with the others.
     */
    private val values = atomicArrayOfNulls<String>(6)
    /**
     * Starts as (0L, true), the same value clear() restores; readers always see both parts from
     * one write.
     */
    private val expiryState = atomic<Pair<Long, Boolean>>(0L to true)

    var uid: String?
        get() = values[0].value
        set(value) {
            values[0].value = value
        }
    var token: String?
        get() = values[1].value
        set(value) {
            values[1].value = value
        }
    var country: String?
        get() = values[2].value
        set(value) {
            values[2].value = value
        }
    var region: String?
        get() = values[3].value
        set(value) {
            values[3].value = value
        }
    var nickname: String?
        get() = values[4].value
        set(value) {
            values[4].value = value
        }
    var headUrl: String?
        get() = values[5].value
        set(value) {
            values[5].value = value
        }
    /**
     * True for any non-null uid, including an empty string.
     */
    val hasUid: Boolean
        get() = values[0].value != null
    var expiry: Pair<Long, Boolean>
        get() = expiryState.value
        set(value) {
            expiryState.value = value
        }

    val loggedIn get() = hasUid
    val isLoggedIn get() = hasUid
    val userId get() = uid
    val sessionKey get() = token
    /**
     * Reads and writes go straight to the region slot (slot 3), so setting displayName changes
     * region.
     */
    var displayName by this::region
    val regInfo get() = expiry

    /**
     * Slots are reset one after another, so a concurrent reader can see some fields already null
     * and others not yet; expiry is reset last.
     */
    fun clear() {
        for (i in 0 until values.size) {
            values[i].value = null
        }
        expiryState.value = 0L to true
    }

    companion object {
        /**
         * Prefixes the id with "f:" unless it already starts with "d:" or "u:".
         */
        fun normalizeUid(platformUid: String): String {
            // The length check keeps index 1 in range. For example, "u:42" is kept, "abc" becomes
            // "f:abc", and the one-character "d" becomes "f:d".
            return if (platformUid.length >= 2 &&
                (platformUid[0] == 'd' || platformUid[0] == 'u') && platformUid[1] == ':'
            ) {
                platformUid
            } else {
                "f:$platformUid"
            }
        }

        fun buildKey(platformUid: String) = normalizeUid(platformUid)
    }
}
