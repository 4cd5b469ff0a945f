/*
 * Holds init options with two flags that the one-argument constructor sets to false.
 */
package com.f.a

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Serializable
data class Foocats_InitOptions(
    val appv: String,
    val hideSdkPrivacy: Boolean,
    val useRegion: Boolean,
) {
    constructor(appv: String) : this(appv, false, false)

    companion object {
        // Every property is required, so missing keys, unknown keys or bad JSON make decoding
        // throw.
        @JvmStatic
        fun parse(s: String): Foocats_InitOptions = Json.decodeFromString(s)
    }
}
